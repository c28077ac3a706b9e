// Stand-in for the host IDE's project lifetime.
package com.intellij.openapi.rd.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

private val LIFETIME = Key<LifetimeDefinition>("project.lifetime")

/**
 * Unlike the IDE's project lifetime, this one never terminates when the project closes.
 */
val Project.lifetime: Lifetime
    @Synchronized get() = getUserData(LIFETIME) ?: LifetimeDefinition().also { putUserData(LIFETIME, it) }
