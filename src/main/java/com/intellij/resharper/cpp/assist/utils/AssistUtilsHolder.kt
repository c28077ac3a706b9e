/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.intellij.resharper.cpp.assist.utils

class AssistUtilsHolder
