// Stand-in for the host IDE's marker of strings that need no translation.
package com.intellij.openapi.util;

public @interface NlsSafe {
}
