/*
 * Builds the whole text in one buffer: write emits the header, one section per isa and the root
 * object, and value, dictionary, entries and string recurse through each attribute. reference
 * reads file to find each object's comment, so write must set file before anything else is
 * written.
 */
package com.jetbrains.cidr.xcode.pbxproj

import com.jetbrains.cidr.xcode.model.PBXObject
import com.jetbrains.cidr.xcode.model.PBXProjectFile

/** Writes a project in the project file's format: objects grouped by isa in sections, each section sorted by id. */
class PbxWriter {
    private val out = StringBuilder()
    private lateinit var file: PBXProjectFile

    val result: String get() = out.toString()

    fun write(file: PBXProjectFile) {
        this.file = file
        out.append(PbxReader.HEADER).append("\n{\n\tarchiveVersion = ${file.archiveVersion};\n\tclasses = {\n\t};\n")
        out.append("\tobjectVersion = ${file.objectVersion};\n\tobjects = {\n")
        // toSortedMap orders sections by isa text, so PBXBuildFile comes before PBXFileReference.
        for ((isa, objects) in file.objects.groupBy { it.isa }.toSortedMap()) {
            out.append("\n/* Begin $isa section */\n")
            for (obj in objects.sortedWith(compareBy(PbxId.COMPARATOR) { it.id })) {
                out.append("\t\t")
                reference(obj.id)
                out.append(" = ")
                // Build files and file references are each written on one line, and the flag
                // passes down to all of their nested values.
                dictionary(obj.attributes, 2, isa == "PBXBuildFile" || isa == "PBXFileReference")
                out.append(";\n")
            }
            out.append("/* End $isa section */\n")
        }
        out.append("\t};\n\trootObject = ")
        reference(file.projectObject.id)
        out.append(";\n}\n")
    }

    private fun reference(id: PbxId) {
        out.append(id)
        file.findById(id)?.comment?.let { out.append(" /* ").append(it.replace("*/", "* /")).append(" */") }
    }

    private fun value(value: Any?, indent: Int, oneLine: Boolean) {
        when (value) {
            is ObjectReference -> reference(value.id)
            is Map<*, *> -> dictionary(value, indent, oneLine)
            is List<*> -> {
                out.append('(')
                entries(value, indent, oneLine, ',') { value(it, indent + 1, oneLine) }
                out.append(')')
            }
            else -> string(value.toString())
        }
    }

    private fun dictionary(map: Map<*, *>, indent: Int, oneLine: Boolean) {
        out.append('{')
        entries(map.entries, indent, oneLine, ';') { (key, value) ->
            string(key.toString())
            out.append(" = ")
            value(value, indent + 1, oneLine)
        }
        out.append('}')
    }

    /** Each item on a line of its own, or all on one line, followed by [terminator]. */
    private fun <T> entries(items: Iterable<T>, indent: Int, oneLine: Boolean, terminator: Char, write: (T) -> Unit) {
        for (item in items) {
            // An object at indent 2 puts each entry after a newline and 3 tabs, and its closing
            // brace after a newline and 2 tabs.
            if (!oneLine) out.append('\n').append("\t".repeat(indent + 1))
            write(item)
            out.append(terminator)
            // On one line, each terminator is followed by a space, as in {isa = PBXBuildFile;
            // fileRef = ...; }.
            if (oneLine) out.append(' ')
        }
        if (!oneLine) out.append('\n').append("\t".repeat(indent))
    }

    private fun string(s: String) {
        // Only non-empty text made of letters, digits, _, $, / and . stays bare, such as
        // main.swift; My App and the empty string get quotes. Backslashes are escaped first, so
        // the escapes added after them are not doubled.
        if (s.isNotEmpty() && s.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in "_$/." }) out.append(s)
        else out.append('"').append(s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\t", "\\t")).append('"')
    }
}
