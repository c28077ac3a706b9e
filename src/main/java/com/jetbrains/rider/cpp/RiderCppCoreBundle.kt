/*
 * Looks up a message pattern in a resource bundle loaded on first use and fills its placeholders
 * with MessageFormat.
 */
package com.jetbrains.rider.cpp

import java.text.MessageFormat
import java.util.ResourceBundle

object RiderCppCoreBundle {
    private val bundle by lazy { ResourceBundle.getBundle("messages.RiderCppCoreBundle") }

    @JvmStatic
    fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
