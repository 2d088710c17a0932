// Stand-in for Brigadier's CommandContext: the source and the parsed arguments of one command run.
package com.mojang.brigadier.context

class CommandContext<S>(val source: S, private val arguments: Map<String, Any?>, val input: String) {
    fun <V> getArgument(name: String, clazz: Class<V>): V {
        if (!arguments.containsKey(name)) throw IllegalArgumentException("No such argument '$name' exists on this command")
        val value = arguments[name]
        @Suppress("UNCHECKED_CAST")
        val boxed = (clazz as Class<Any>).kotlin.javaObjectType // Int::class.java etc. arrive as primitives
        if (value != null && !boxed.isInstance(value)) {
            throw IllegalArgumentException("Argument '$name' is defined as ${value.javaClass.simpleName}, not $clazz")
        }
        @Suppress("UNCHECKED_CAST")
        return value as V
    }
}
