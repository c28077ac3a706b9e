// Stand-in for the host IDE's virtual file system: a VirtualFile is a file of the local disk.
package com.intellij.openapi.vfs

import com.intellij.openapi.util.UserDataHolderBase
import java.io.File

open class VirtualFile(file: File) : UserDataHolderBase() {
    private val file: File = file.absoluteFile.normalize()

    val name: String get() = file.name
    val path: String get() = file.path.replace(File.separatorChar, '/')
    val extension: String? get() = file.extension.takeIf { file.name.contains('.') }
    val nameWithoutExtension: String get() = file.nameWithoutExtension
    val isDirectory: Boolean get() = file.isDirectory
    val isValid: Boolean get() = file.exists()
    val parent: VirtualFile? get() = file.parentFile?.let { VirtualFile(it) }
    val children: Array<VirtualFile> get() = file.listFiles()?.sortedBy { it.name }?.map { VirtualFile(it) }?.toTypedArray() ?: emptyArray()
    val timeStamp: Long get() = file.lastModified()

    fun exists(): Boolean = file.exists()
    fun findChild(name: String): VirtualFile? = File(file, name).takeIf { it.exists() }?.let { VirtualFile(it) }
    fun contentsToByteArray(): ByteArray = file.readBytes()
    fun setBinaryContent(content: ByteArray) = file.writeBytes(content)
    fun toNioPath(): java.nio.file.Path = file.toPath()
    val isWritable: Boolean get() = file.canWrite()
    /**
     * Always UTF-8 in this stub, while the IDE takes a file's charset from its encoding settings
     * or contents.
     */
    val charset: java.nio.charset.Charset get() = Charsets.UTF_8
    val inputStream: java.io.InputStream get() = file.inputStream()
    /**
     * The newModificationStamp argument is ignored in this stub.
     */
    fun setBinaryContent(content: ByteArray, newModificationStamp: Long, newTimeStamp: Long) {
        file.writeBytes(content)
        if (newTimeStamp != -1L) file.setLastModified(newTimeStamp)
    }

    /**
     * Equal by path in this stub, while the IDE keeps one VirtualFile per file and compares them
     * by identity.
     */
    override fun equals(other: Any?): Boolean = other is VirtualFile && other.path == path
    override fun hashCode(): Int = path.hashCode()
    override fun toString(): String = "file://$path"
}

object LocalFileSystem {
    @JvmStatic
    fun getInstance(): LocalFileSystem = this

    fun findFileByPath(path: String): VirtualFile? = File(path).takeIf { it.exists() }?.let { VirtualFile(it) }
    fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)
    fun findFileByIoFile(file: File): VirtualFile? = file.takeIf { it.exists() }?.let { VirtualFile(it) }
}
