package com.jetbrains.cidr.xcode

/** A dictionary of a property list, such as build settings: keys in file order, equal when the contents are. */
class Dictionary : LinkedHashMap<String, Any?>()
