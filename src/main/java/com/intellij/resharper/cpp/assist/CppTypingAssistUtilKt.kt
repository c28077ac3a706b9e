/*
 * Reads the registry flag that switches C++ frontend typing assistance on, treating it as off when
 * unset.
 */
@file:JvmName("CppTypingAssistUtilKt")

package com.intellij.resharper.cpp.assist

import com.intellij.openapi.util.registry.Registry

const val CPP_FRONTEND_TYPING_ASSIST_REGISTRY_KEY: String = "resharper.cpp.frontend.typing.assist.enabled"

fun isCppFrontendTypingAssistEnabled(): Boolean {
  return Registry.`is`(CPP_FRONTEND_TYPING_ASSIST_REGISTRY_KEY, false)
}
