// Stand-in for the IDE's front end: the base of services that live as long as their container.
package com.jetbrains.rd.platform.util.idea

abstract class LifetimedService
