// The example's `xcode` command: loads an Xcode project through the workspace and lists, renumbers or saves it.
package example

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.xcode.model.*
import com.jetbrains.cidr.xcode.pbxproj.PbxId
import kotlin.system.exitProcess

/** `xcode <X.xcodeproj> [list|renumber <id>|save]`: loads the project through the workspace and lists, renumbers or saves it. */
fun xcodeCommand(args: List<String>) {
    // A path that does not exist yields null and leads to the usage message.
    val xcodeProj = args.firstOrNull()?.let { LocalFileSystem.findFileByPath(it) }
    val action = args.getOrElse(1) { "list" }
    // && binds tighter than ||, so the extra argument is required only for "renumber".
    if (xcodeProj == null || action !in listOf("list", "renumber", "save") || action == "renumber" && args.size < 3) {
        System.err.println("usage: xcode <existing X.xcodeproj> [list|renumber <24 hex digits>|save]")
        exitProcess(2)
    }
    val project = Project("xcode", xcodeProj.parent?.path)
    // A null workspace makes !! throw a NullPointerException. The catch takes it like any load
    // failure and exits with status 1.
    val file = try {
        CoreXcodeWorkspace.getInstance(project)!!.loadProject(xcodeProj)
    }
    catch (e: Exception) {
        println("Cannot open ${xcodeProj.name}: ${e.message}")
        exitProcess(1)
    }
    when (action) {
        "list" -> ReadAction.compute<Unit, RuntimeException> { list(file) }
        "renumber" -> {
            // Ids are regenerated under a write action, starting from the given id, then read back
            // and saved. ids.first() throws if the project has no objects.
            WriteAction.run<RuntimeException> { file.regenerateIds(PbxId(args[2])) }
            val ids = ReadAction.compute<List<PbxId>, RuntimeException> { file.objects.map { it.id } }
            file.save()
            println("Renumbered ${ids.size} objects, ${ids.first()} to ${ids.last()}; saved ${file.pbxProjFile.path}")
        }
        "save" -> {
            // Sorted debug strings make the comparison independent of object order; the file is
            // then saved, reloaded under a write action and listed again.
            val before = ReadAction.compute<List<String>, RuntimeException> { file.objects.map { it.debugString }.sorted() }
            file.save(true)
            WriteAction.run<Exception> { file.load(ProjectFilesChanges()) }
            val after = ReadAction.compute<List<String>, RuntimeException> { file.objects.map { it.debugString }.sorted() }
            println("Saved ${before.size} objects to ${file.pbxProjFile.path}; read back: " + if (before == after) "the same objects" else "DIFFERENT objects")
            // Saves once more with no changes and compares the file's timestamp, to show whether
            // anything was rewritten.
            val stamp = file.pbxProjFile.timeStamp
            file.save()
            println("Saved again unmodified: " + if (file.pbxProjFile.timeStamp == stamp) "nothing written" else "written")
        }
    }
}

@Suppress("DEPRECATION")
private fun list(file: PBXProjectFile) {
    val base = file.baseDir.path + "/"
    // The base folder itself prints as ".". Paths under it lose the prefix, so base "/p" and
    // "/p/src/a.c" give "src/a.c"; other paths stay whole, and null prints "(unresolved)".
    fun rel(path: String?) = if (path == file.baseDir.path) "." else path?.removePrefix(base) ?: "(unresolved)"
    val projectObject = file.projectObject
    // A project without compatibilityVersion prints "unknown".
    println("Project ${file.name}: objectVersion ${file.objectVersion}, ${projectObject.getString("compatibilityVersion", "unknown")}, base ${file.baseDir.path}")
    // A configuration with a base configuration file also lists the build settings that file
    // declares.
    println("Configurations: " + projectObject.buildConfigurations.joinToString { c ->
        c.name + (c.baseConfigurationReference?.let { " (base ${it.displayName}: ${c.getXCConfigBuildSettingValuesProvider().declaredBuildSettingValues})" } ?: "")
    })
    println("Targets:")
    for (target in file.getTargets<PBXTarget>(null)) {
        // Only native targets have a product reference; other targets print null for it.
        val product = (target as? PBXNativeTarget)?.productReference
        println("  ${target.name}: ${target.buildConfigurations.joinToString { it.name }}; product ${product?.displayName} at ${rel(product?.resolvePath())}")
    }
    println("Groups:")
    fun group(group: PBXGroup, depth: Int) {
        val kind = if (group.isPhysical) "folder ${rel(group.resolvePath())}" else "logical"
        // A group's "name" is preferred over its path; with neither, it is shown as "(main
        // group)".
        println("  ".repeat(depth) + (group.getString("name") ?: group.path ?: "(main group)") + " ($kind)")
        // Only child groups are followed, one indent level deeper each time; the main group starts
        // at depth 1.
        group.children.filterIsInstance<PBXGroup>().forEach { group(it, depth + 1) }
    }
    projectObject.mainGroup?.let { group(it, 1) }
    println("Files:")
    // Files are sorted by path so the listing is stable.
    for (vf in file.files.sortedBy { it.path }) {
        val targets = file.getTargetsFor<PBXTarget>(vf, null, true).joinToString { it.name }
        println("  ${rel(vf.path)}: targets [$targets], build files ${file.getBuildFilesFor(vf).map { it.id }}")
    }
    println("Build files:")
    for (buildFile in file.getObjects(PBXBuildFile::class.java)) {
        // A build file with no target and phase prints "null / null".
        val targetAndPhase = file.getTargetAndPhase(buildFile)
        println("  ${buildFile.id} ${buildFile.fileRef?.displayName}: ${targetAndPhase?.first?.name} / ${targetAndPhase?.second?.comment}")
    }
    println("Source file types:")
    for (target in file.getTargets<PBXTarget>(null)) println("  ${target.name}: ${file.getTargetSourceFileTypes(target)?.joinToString()}")
    println("Synchronized folder files:")
    // Entries are sorted by file path for a stable order.
    for ((vf, targets) in file.synchronizedFileToTargetsMap.entries.sortedBy { it.key.path }) {
        println("  ${rel(vf.path)}: ${targets.joinToString { it.name }}")
    }
    println("Linked projects:")
    // Each linked project shows its own targets, with its project file path relative to this
    // project's base.
    for (linked in file.directlyLinkedProjects) {
        println("  ${linked.name} (${rel(linked.xcodeProjFile.path)}): targets ${linked.getTargets<PBXTarget>(null).joinToString { it.name }}")
    }
}
