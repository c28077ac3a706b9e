// The settings example: plays the settings dialog around an options page that keeps backend settings
// in the IDE's storage, and the code-folding page and state file of the C++ folding settings.
package example

import com.intellij.openapi.components.State
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.BoolValue
import com.jetbrains.rd.ide.model.KeyPathComponents
import com.jetbrains.rd.ide.model.PredefinedValue
import com.jetbrains.rd.ide.model.StringValue
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rider.cpp.configurations.SimpleOptionsPageWithIdeaSettingsStorage
import com.jetbrains.rider.cpp.configurations.folding.CppCodeFoldingSettings
import com.jetbrains.rider.protocol.protocolHostOrFirstExistentForDefault
import com.jetbrains.rider.settings.SettingsViewModelHost
import java.io.File

/**
 * The page treats only keys beginning with "CppFormatting/" as its own.
 */
class CppFormattingPage : SimpleOptionsPageWithIdeaSettingsStorage("C++ Formatting", "CppFormatting") {
    override fun isApplicableBackendSetting(key: String) = key.startsWith("CppFormatting/")
}

fun settingsCommand(args: List<String>) {
    // Blank lines and "#" lines are dropped. The split limit of 3 leaves the value whole. For
    // example, "dialog CppFormatting/Indent=4" becomes ["dialog", "CppFormatting/Indent", "4"].
    val steps = File(args.getOrElse(0) { "example/data/settings/settings.txt" }).readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split(' ', '=', limit = 3) }
    // Only an exact "true" or "false" becomes a BoolValue; "True" and everything else stays a
    // StringValue. A later step for the same key overwrites an earlier one. A step line with fewer
    // than three parts throws IndexOutOfBoundsException when destructured.
    fun put(step: String, storage: MutableMap<KeyPathComponents, PredefinedValue>) = steps.filter { it[0] == step }
        .forEach { (_, key, value) -> storage[KeyPathComponents(key)] = value.toBooleanStrictOrNull()?.let(::BoolValue) ?: StringValue(value) }
    // Sorting by raw key makes each printed storage independent of map order.
    fun show(name: String, storage: Map<KeyPathComponents, PredefinedValue>) =
        println("  $name: " + storage.entries.sortedBy { it.key.rawKey }.joinToString(", "))

    val project = Project("example")
    // Steps named "global" seed this storage before the dialog opens.
    val global = project.protocolHostOrFirstExistentForDefault.protocol.settingsModel.lowPriorityProtocolStorage
    put("global", global)
    val host = SettingsViewModelHost(project)
    val page = CppFormattingPage()
    // Edits made while the dialog is open go into its transaction storage, not the global one.
    val dialog = host.openDialog().transactionStorage
    println("Settings dialog open on page '${page.name}'")
    put("dialog", dialog)
    show("dialog", dialog)
    println("isModified: ${page.isModified()}")
    page.apply()
    println("Apply")
    show("global", global)
    println("isModified: ${page.isModified()}")
    // "again" changes the dialog once more, while "backend" changes the global storage under it,
    // before reset() is called.
    put("again", dialog)
    put("backend", global)
    show("dialog", dialog)
    show("global", global)
    println("isModified: ${page.isModified()}")
    page.reset()
    println("Reset (pages reloaded: ${host.reloadedPages.joinToString()})")
    show("dialog", dialog)
    show("global", global)
    println("isModified: ${page.isModified()}")
    host.closeDialog()
    // After the dialog is closed, the "dialog" steps are written straight into the global storage.
    put("dialog", global)
    println("Dialog closed, global storage changed by the backend; isModified: ${page.isModified()}")

    val folding = CppCodeFoldingSettings.instance
    fun showPage() = folding.checkBoxes.forEach { println("  [${if (it.value) "x" else " "}] ${it.label}") }
    println("\nCode Folding page:")
    showPage()
    // Ticks the first box; this throws if the page has no boxes.
    folding.checkBoxes[0].value = true
    val state = folding.getState()
    val stateInfo = CppCodeFoldingSettings::class.java.getAnnotation(State::class.java)
    // The file name comes from the first storage of the class's @State annotation. A missing
    // annotation makes stateInfo null.
    val file = File("target", stateInfo.storages[0].value)
    // Collects the state's public setters that take one primitive boolean and strips "set", sorted
    // by name. For example, setFoldX yields "FoldX", which is written as option "foldX".
    val options = state.javaClass.methods.filter { it.name.startsWith("set") && it.parameterTypes.contentEquals(arrayOf(Boolean::class.java)) }
        .map { it.name.drop(3) }.sorted()
    file.writeText("<application>\n  <component name=\"${stateInfo.name}\">\n" + options.joinToString("") {
        "    <option name=\"${it.replaceFirstChar(Char::lowercase)}\" value=\"${state.javaClass.getMethod("get$it").invoke(state)}\" />\n"
    } + "  </component>\n</application>\n")
    println("Ticked the first box and saved $file:\n" + file.readText())
    // Clearing every box makes the later loadState visibly restore the saved values.
    folding.checkBoxes.forEach { it.value = false }
    println("Cleared both boxes:")
    showPage()
    val loaded = CppCodeFoldingSettings()
    // Reads each option back by pattern. The value passes through toBoolean, so anything other
    // than "true" (in any case) loads as false.
    Regex("""<option name="(\w+)" value="(\w+)"""").findAll(file.readText()).forEach {
        loaded.javaClass.getMethod("set" + it.groupValues[1].replaceFirstChar(Char::uppercase), Boolean::class.java).invoke(loaded, it.groupValues[2].toBoolean())
    }
    folding.loadState(loaded)
    println("Loaded the saved state:")
    showPage()
}
