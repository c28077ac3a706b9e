// Stand-in for the host IDE's user data on Swing components: kept as a client property.
package com.intellij.openapi.ui

import com.intellij.openapi.util.Key
import javax.swing.JComponent

fun <T> JComponent.putUserData(key: Key<T>, data: T?) = putClientProperty(key, data)
