/*
 * Parses project file text into a tree of Dictionary maps, lists and strings. It then builds a
 * model object for each entry of the objects dictionary, with the class chosen by its isa. A
 * linking pass turns every string that equals an object id into an ObjectReference, so model
 * getters can resolve links through the file. The objects go into the caller's map, and the rest
 * of the top dictionary is returned. Parsing is a recursive descent over one shared read position.
 */
package com.jetbrains.cidr.xcode.pbxproj

import com.jetbrains.cidr.xcode.Dictionary
import com.jetbrains.cidr.xcode.InvalidSpecException
import com.jetbrains.cidr.xcode.model.*

/**
 * Reads a project file: a property list of dictionaries `{ key = value; }`, arrays `( a, b, )`, quoted and
 * bare strings and comments, whose `objects` dictionary holds the project's objects by id.
 */
object PbxReader {
    // A strict read requires this first line, and PbxWriter writes it first.
    const val HEADER = "// !\$*UTF8*\$!"

    // Maps isa to constructors. Several isa values share a class: the three group kinds all become
    // PBXGroup, and the aggregate and legacy targets become PBXTarget.
    private val classes: Map<String, (PBXProjectFile, Dictionary) -> PBXObject> = mapOf(
        "PBXProject" to ::PBXProject,
        "PBXNativeTarget" to ::PBXNativeTarget,
        "PBXAggregateTarget" to ::PBXTarget,
        "PBXLegacyTarget" to ::PBXTarget,
        "PBXBuildFile" to ::PBXBuildFile,
        "PBXFileReference" to ::PBXFileReference,
        "PBXGroup" to ::PBXGroup,
        "PBXVariantGroup" to ::PBXGroup,
        "XCVersionGroup" to ::PBXGroup,
        "PBXFileSystemSynchronizedRootGroup" to ::PBXFileSystemSynchronizedRootGroup,
        "PBXFileSystemSynchronizedBuildFileExceptionSet" to ::PBXFileSystemSynchronizedBuildFileExceptionSet,
        "XCBuildConfiguration" to ::XCBuildConfiguration,
        "XCSwiftPackageProductDependency" to ::XCSwiftPackageProductDependency,
        "XCLocalSwiftPackageReference" to ::XCLocalSwiftPackageReference,
        "XCRemoteSwiftPackageReference" to ::XCRemoteSwiftPackageReference,
    )

    /**
     * Puts the objects of [text] into [objects] and returns the top dictionary, less its objects. Strings that are
     * ids of objects become [ObjectReference]s. Unless [lenient], the text must start with the file's header.
     */
    @JvmStatic
    fun readFile(lenient: Boolean, text: CharSequence, file: PBXProjectFile, objects: MutableMap<PbxId, PBXObject>): PBXDictionary {
        if (!lenient && !text.startsWith(HEADER)) throw InvalidSpecException("Not a project file: it does not start with $HEADER")
        val parser = Parser(text)
        // The whole text must be a single dictionary, followed by nothing but space or comments.
        val top = parser.value() as? Dictionary ?: throw parser.error("a dictionary")
        parser.skipSpace()
        if (parser.pos < text.length) throw parser.error("the end of the file")
        // Removed so that the returned dictionary holds only the other top-level keys.
        val raw = top.remove("objects") as? Dictionary ?: throw InvalidSpecException("The project file has no objects")
        for ((id, value) in raw) {
            val attributes = value as? Dictionary ?: throw InvalidSpecException("Object $id is not a dictionary")
            val isa = attributes["isa"] as? String ?: throw InvalidSpecException("Object $id has no isa")
            // The links use every id in raw, so a reference to an object that comes later in the
            // map still becomes an ObjectReference.
            link(attributes, raw.keys)
            // An unknown isa that ends in BuildPhase becomes a PBXBuildPhase, and any other
            // unknown isa becomes a plain PBXObject, so no object is dropped.
            val obj = (classes[isa] ?: (if (isa.endsWith("BuildPhase")) ::PBXBuildPhase else ::PBXObject))(file, attributes)
            obj.id = PbxId(id)
            objects[obj.id] = obj
        }
        // The top dictionary is linked last, so id values there, such as the root object's, also
        // become references.
        link(top, raw.keys)
        return PBXDictionary(file, top)
    }

    // Rewrites in place and recurses through maps and lists. Keys stay strings, and the isa value
    // is never linked, so an isa equal to some id stays a string.
    @Suppress("UNCHECKED_CAST")
    private fun link(value: Any?, ids: Set<String>): Any? = when (value) {
        is String -> if (value in ids) ObjectReference(PbxId(value)) else value
        is Dictionary -> value.apply { replaceAll { key, v -> if (key == "isa") v else link(v, ids) } }
        is MutableList<*> -> (value as MutableList<Any?>).apply { replaceAll { link(it, ids) } }
        else -> value
    }

    // Each method advances pos past what it consumed, and the methods share that one position.
    private class Parser(val text: CharSequence) {
        var pos = 0

        fun error(expected: String): InvalidSpecException {
            val line = text.subSequence(0, minOf(pos, text.length)).count { it == '\n' } + 1
            return InvalidSpecException("Invalid project file, line $line: expected $expected")
        }

        fun skipSpace() {
            while (pos < text.length) {
                pos = when {
                    text[pos].isWhitespace() -> pos + 1
                    // A // comment ends at its newline, which the whitespace branch then skips; an
                    // unterminated one ends at the end of the text.
                    text.startsWith("//", pos) -> text.indexOf('\n', pos).let { if (it < 0) text.length else it }
                    text.startsWith("/*", pos) -> text.indexOf("*/", pos + 2).let { if (it < 0) throw error("*/") else it + 2 }
                    else -> return
                }
            }
        }

        fun expect(c: Char) {
            if (!at(c)) throw error("'$c'")
        }

        /** Skips [c], after any space, when it comes next. */
        fun at(c: Char): Boolean {
            skipSpace()
            if (pos >= text.length || text[pos] != c) return false
            pos++
            return true
        }

        fun value(): Any = when {
            // Each entry must end with `;`, the last one included, as in `{a = b;}`; an empty `{}`
            // is allowed.
            at('{') -> Dictionary().also { while (!at('}')) { val key = string(); expect('='); it[key] = value(); expect(';') } }
            // `(a, b,)` and `(a, b)` both give [a, b], and `()` gives an empty list; without a
            // comma after an item, the list must close.
            at('(') -> ArrayList<Any>().also { while (!at(')')) { it.add(value()); if (!at(',')) { expect(')'); break } } }
            else -> string()
        }

        fun string(): String {
            if (!at('"')) {
                val start = pos
                // A bare string runs over letters, digits and the listed marks, and stops at
                // anything else, such as space, `=` or `;`.
                while (pos < text.length && (text[pos].isLetterOrDigit() || text[pos] in "_$/:.-+")) pos++
                if (start == pos) throw error("a value")
                return text.substring(start, pos)
            }
            val result = StringBuilder()
            while (pos < text.length && text[pos] != '"') {
                var c = text[pos++]
                // `\n` and `\t` become a newline and a tab; any other escaped character stands for
                // itself, so `\"` gives a quote and `\\` a backslash.
                if (c == '\\' && pos < text.length) c = text[pos++].let { when (it) { 'n' -> '\n'; 't' -> '\t'; else -> it } }
                result.append(c)
            }
            // Fails when the text ends before the closing quote.
            expect('"')
            return result.toString()
        }
    }
}
