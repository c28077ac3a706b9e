package com.jetbrains.cidr.xcode.pbxproj

import java.math.BigInteger
import java.security.SecureRandom

/** The id of an object in a project file: 24 hexadecimal digits. */
data class PbxId(val value: String) {
    /** The id one above this one, with as many digits. */
    fun nextUniqueId(): PbxId = PbxId(BigInteger(value, 16).inc().toString(16).uppercase().padStart(value.length, '0'))

    override fun toString(): String = value

    companion object {
        /** The id of an object not yet added to a project. */
        @JvmField
        val NONE = PbxId("")

        @JvmField
        val COMPARATOR: Comparator<PbxId> = compareBy { it.value }

        private val random = SecureRandom()

        @JvmStatic
        fun newUniqueId(): PbxId = PbxId(BigInteger(96, random).toString(16).uppercase().padStart(24, '0'))
    }
}
