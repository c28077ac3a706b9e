// Stand-in for the host IDE's symbols: what a reference resolves to.
package com.intellij.model

interface Symbol
