/*
 * A simulator runtime, identified and compared by its name alone.
 */
package com.jetbrains.cidr.execution.simulatorSupport

data class SimulatorRuntime(val name: String)
