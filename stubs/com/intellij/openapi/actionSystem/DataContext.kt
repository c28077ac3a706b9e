// Stand-in for the host IDE's data context of an action: the data an action is run with.
package com.intellij.openapi.actionSystem

interface DataContext
