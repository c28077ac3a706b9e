// Stand-in for the host IDE's files of injected fragments (a fragment of another file's text).
package com.intellij.injected.editor

interface VirtualFileWindow
