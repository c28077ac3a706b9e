/*
 * Tests PBXProjectFile against a sample Xcode project copied into a fresh temporary directory:
 * loading, queries over targets, files and groups, id renumbering, saving, parsing and writing
 * text, path resolution, synchronized folders, the modified flag and reloading. Each test loads
 * the project through CoreXcodeWorkspace. Queries run inside a read action and changes inside a
 * write action; the modified-flag test shows that the file throws IllegalStateException outside
 * them. Object sets are compared through snapshot, which sorts debug strings, so the comparisons
 * ignore object order and identity.
 */
package com.jetbrains.cidr.xcode.model

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.xcode.InvalidSpecException
import com.jetbrains.cidr.xcode.pbxproj.ObjectReference
import com.jetbrains.cidr.xcode.pbxproj.PbxId
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

class PBXProjectFileTest {
    @TempDir
    lateinit var dir: File
    private val pbxproj get() = File(dir, "App.xcodeproj/project.pbxproj")

    private fun load(): PBXProjectFile {
        // The sample is copied only when no project text exists yet. A second load() in the same
        // test therefore reads the text as the test left it, for example after save().
        if (!pbxproj.exists()) File("example/data/xcode").copyRecursively(dir)
        // The !! makes the test fail at once if the workspace or the .xcodeproj directory cannot
        // be found.
        return CoreXcodeWorkspace.getInstance(Project("test"))!!.loadProject(LocalFileSystem.findFileByPath("$dir/App.xcodeproj")!!)
    }

    /**
     * RuntimeException is given as the thrown type, so the lambdas need no checked exceptions and
     * the action's result is returned to the caller.
     */
    private fun <T> read(action: () -> T): T = ReadAction.compute<T, RuntimeException>(action)
    private fun write(action: () -> Unit) = WriteAction.run<Exception>(action)
    private fun vf(path: String) = LocalFileSystem.findFileByPath("$dir/$path")!!
    private fun names(targets: List<PBXTarget>) = targets.map { it.name }
    /**
     * Sorting makes two snapshots equal when they hold the same objects in any order; duplicate
     * debug strings are kept.
     */
    private fun snapshot(file: PBXProjectFile) = read { file.objects.map { it.debugString }.sorted() }

    /**
     * Collects every ObjectReference nested in an attribute value. It descends into map values
     * (not keys) and list elements, and anything else contributes nothing. For example, {files =
     * (ref A, ref B); name = x} gives [A, B].
     */
    private fun references(value: Any?): List<ObjectReference> = when (value) {
        is ObjectReference -> listOf(value)
        is Map<*, *> -> value.values.flatMap(::references)
        is List<*> -> value.flatMap(::references)
        else -> emptyList()
    }

    @Test
    fun `loads the project without the dangling build file and refuses an old format`() {
        val file = load()
        read {
            assertEquals(listOf("App", "AppTests"), names(file.getTargets(null)))
            // This id is in the sample text but is not found after loading, which is the dangling
            // build file named in the test.
            assertNull(file.findById(PbxId("C00000000000000000000007")))
            assertEquals(4, (file.findTarget("App", PBXTarget::class.java)!!.buildPhases[0].attributes["files"] as List<*>).size)
            assertFalse(file.isModified)
        }
        // Lowers the object version in the text on disk; the next load must refuse it and quote
        // that version line in its message.
        pbxproj.writeText(pbxproj.readText().replace("objectVersion = 77", "objectVersion = 44"))
        val e = assertThrows<IncompatibleVersionException> { CoreXcodeWorkspace.getInstance(Project("old"))!!.loadProject(vf("App.xcodeproj")) }
        assertTrue(e.message!!.contains("objectVersion = 44"))
    }

    @Test
    fun `answers queries on files, targets, build files and groups`() {
        val file = load()
        read {
            val greeter = vf("App/Model/Greeter.swift")
            assertEquals(listOf("App"), names(file.getTargetsFor(greeter, null, true)))
            val buildFile = file.getBuildFilesFor(greeter).single()
            assertEquals("Sources", file.getTargetAndPhase(buildFile)!!.second.comment)
            assertEquals(setOf("sourcecode.swift", "sourcecode.c.c"), file.getTargetSourceFileTypes(file.findTarget("App", null))!!.map { it.name }.toSet())
            val tests = file.findTarget("AppTests", PBXNativeTarget::class.java)!!
            assertEquals(listOf(tests), file.findTargetsFor(tests.buildConfigurations[0]))
            assertEquals(tests, file.findTargetForProduct(tests.productReference!!, null))
            assertEquals("Model", file.findGroupByPath("$dir/App/Model/New.swift")!!.displayName)
            assertFalse(file.findGroupByName("Support")!!.isPhysical)
            assertEquals(listOf("Lib"), file.directlyLinkedProjects.map { it.name })
        }
    }

    @Test
    fun `renumbering gives every object a new id in order and keeps every reference`() {
        val file = load()
        // Maps each object to the objects its references point to, resolved before renumbering, so
        // the check after renumbering compares object identities rather than id strings.
        val before = read { file.objects.associateWith { obj -> references(obj.attributes).map { file.findById(it.id) } } }
        val oldOrder = before.keys.sortedWith(compareBy(PbxId.COMPARATOR) { it.id })
        write { file.regenerateIds(PbxId("000000000000000000000100")) }
        read {
            // The k-th object in old id order gets 0x100 + k as 24 uppercase hex digits. The first
            // object gets ...0101, one past the given start, not the start itself.
            assertEquals((1..before.size).map { PbxId("%024X".format(0x100 + it)) }, oldOrder.map { it.id })
            for ((obj, targets) in before) assertEquals(targets, references(obj.attributes).map { file.findById(it.id) })
            // The object list is ordered by the new ids, so the object with the smallest old id
            // comes first.
            assertSame(oldOrder.first(), file.objects.first())
            // Lookups from a file to its targets still work after renumbering.
            assertEquals(listOf("App"), names(file.getTargetsFor(vf("App/main.swift"), null, true)))
        }
    }

    @Test
    fun `saving writes text that loads back to the same objects, and nothing when unmodified`() {
        val file = load()
        // Renumbering marks the file modified; without a change, save() would write nothing, as
        // the end of this test shows.
        write { file.regenerateIds(PbxId("000000000000000000000100")) }
        val objects = snapshot(file)
        file.save()
        // load() skips the copy because project.pbxproj exists, so this reads back the text just
        // saved.
        assertEquals(objects, snapshot(load()))
        assertEquals(objects, snapshot(CoreXcodeWorkspace.getInstance(Project("again"))!!.loadProject(vf("App.xcodeproj"))))
        // The file is unmodified after its save, so the next save must leave this text on disk
        // untouched.
        pbxproj.writeText("untouched")
        file.save()
        assertEquals("untouched", pbxproj.readText())
    }

    @Test
    fun `removing a package product build file and a package reference updates the built caches`() {
        // Copies the sample without loading it, so the text can be edited before the first load.
        File("example/data/xcode").copyRecursively(dir)
        // Inserts a build file for a package product, a local package reference and the product
        // dependency before the end of the build file section, and lists the new build file in the
        // phase that already holds AppTests.swift.
        pbxproj.writeText(pbxproj.readText()
            .replace("/* End PBXBuildFile section */", "\t\tC00000000000000000000008 /* Dep in Sources */ = {isa = PBXBuildFile; productRef = 800000000000000000000002 /* Dep */; };\n" +
                "\t\t800000000000000000000001 = {isa = XCLocalSwiftPackageReference; relativePath = Pkg; };\n" +
                "\t\t800000000000000000000002 /* Dep */ = {isa = XCSwiftPackageProductDependency; productName = Dep; };\n/* End PBXBuildFile section */")
            .replace("C00000000000000000000006 /* AppTests.swift in Sources */,", "C00000000000000000000006 /* AppTests.swift in Sources */, C00000000000000000000008 /* Dep in Sources */,"))
        val file = load()
        val dep = read { file.findById(PbxId("C00000000000000000000008")) as PBXBuildFile }
        assertEquals("AppTests", read { file.getTargetAndPhase(dep)!!.first.name })
        val pkg = read { file.localSwiftPackageReferences.single() }
        write { file.removeObjects(listOf(dep, pkg)) }
        read {
            // After removal, the cached lookups no longer find the build file or the package
            // reference.
            assertNull(file.getTargetAndPhase(dep))
            assertTrue(file.localSwiftPackageReferences.isEmpty())
        }
    }

    @Test
    fun `reader and writer round trip, and invalid text is refused keeping the objects`() {
        val file = load()
        // A second PBXProjectFile over the same paths. It is filled only through parseInTests,
        // never from disk.
        val copy = PBXProjectFile(file.project, vf("."), vf("App.xcodeproj/project.pbxproj"))
        copy.parseInTests(read { file.buildFileText() })
        assertEquals(snapshot(file), snapshot(copy))
        // Renames the Products group to a quoted string that contains escaped quotes and a \n
        // escape. The parsed name is Pro "ducts" followed by a newline character.
        copy.parseInTests(read { file.buildFileText() }.replace("name = Products;", "name = \"Pro \\\"ducts\\\"\\n\";"))
        assertEquals("Pro \"ducts\"\n", copy.findGroupByName("Pro \"ducts\"\n")!!.getString("name"))
        val written = copy.buildFileText()
        copy.parseInTests(written)
        // Writing, parsing and writing again gives identical text, so the reader reads back the
        // writer's escaping.
        assertEquals(written, copy.buildFileText())
        // Each text must be refused. The first lacks the header line that the other three start
        // with, the second has an unfinished list and the third an unterminated string.
        for (bad in listOf("{ objects = {}; }", "// !\$*UTF8*\$!\n{ a = (b, ; }", "// !\$*UTF8*\$!\n{ a = \"b; }", "// !\$*UTF8*\$!\n{ objects = {}; }")) {
            assertThrows<InvalidSpecException> { copy.parseInTests(bad) }
        }
        // After the refused texts, the copy still holds the objects of its last good parse.
        assertEquals(snapshot(file).size, copy.objects.size)
    }

    @Test
    fun `references resolve through physical and logical groups, the source root and build settings`() {
        val file = load()
        read {
            // associate keeps the last path when two references share a display name.
            val paths = file.getObjects(PBXFileReference::class.java).associate { it.displayName to it.resolvePath() }
            assertEquals("$dir/App/Model/Greeter.swift", paths["Greeter.swift"])
            assertEquals("$dir/Shared/Log.swift", paths["Log.swift"])
            assertEquals("$dir/Shared/Base.xcconfig", paths["Base.xcconfig"])
            assertEquals("$dir/build/Release/App.app", paths["App.app"])
            assertEquals("5.0", file.buildSettingsProvider.resolveBuildSetting("SWIFT_VERSION"))
        }
    }

    @Test
    fun `synchronized folder files belong to the folder's targets less exclusions plus reassignments`() {
        val file = load()
        read {
            val map = file.synchronizedFileToTargetsMap.mapKeys { it.key.name }.mapValues { names(it.value) }
            assertEquals(mapOf("Feature.swift" to listOf("App"), "TestHelper.swift" to listOf("App", "AppTests")), map)
            // Legacy.swift sits in the synchronized folder but is not a project file, which is the
            // exclusion case.
            assertFalse(file.containsFile(vf("Synced/Legacy.swift")))
            // A synchronized file is found through its root group, not through a file reference.
            assertTrue(file.findReferences(vf("Synced/Feature.swift")).single() is PBXFileSystemSynchronizedRootGroup)
        }
    }

    @Test
    fun `modified flag follows renumber and save, and changes need a write action`() {
        val file = load()
        // Outside a write action, renumbering throws. Even reading the file list outside a read
        // action throws.
        assertThrows<IllegalStateException> { file.regenerateIds(null) }
        assertThrows<IllegalStateException> { file.files }
        write { file.regenerateIds(null) }
        assertTrue(read { file.isModified })
        file.save()
        assertFalse(read { file.isModified })
    }

    @Test
    fun `reloading rebuilds the file caches and tells whether build settings changed`() {
        val file = load()
        assertTrue(read { file.containsFile(vf("Tests/AppTests.swift")) })
        // Creates the file on disk, so the retargeted reference points at an existing file.
        File(dir, "Tests/Other.swift").writeText("")
        pbxproj.writeText(pbxproj.readText().replace("path = AppTests.swift;", "path = Other.swift;"))
        val same = ProjectFilesChanges()
        // Reloads the same object in place and records what changed. Retargeting a file reference
        // is not a build setting change.
        write { file.load(same) }
        assertFalse(same.areBuildSettingsChanged())
        read {
            assertFalse(file.containsFile(vf("Tests/AppTests.swift")))
            assertEquals(listOf("AppTests"), names(file.getTargetsFor(vf("Tests/Other.swift"), null, true)))
        }
        // Changing a build setting value is reported by the next reload.
        pbxproj.writeText(pbxproj.readText().replace("GCC_OPTIMIZATION_LEVEL = 0;", "GCC_OPTIMIZATION_LEVEL = 1;"))
        val changed = ProjectFilesChanges()
        write { file.load(changed) }
        assertTrue(changed.areBuildSettingsChanged())
    }
}
