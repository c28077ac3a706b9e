package com.jetbrains.cidr

import java.nio.file.Path

/** A named pipe (FIFO) at [path] on a host machine. */
class NamedPipe(val path: Path)
