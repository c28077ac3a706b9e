// Stand-in for the IDE's protocol library: the context handed to every marshaller.
package com.jetbrains.rd.framework

class SerializationCtx
