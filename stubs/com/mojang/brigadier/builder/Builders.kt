// Stand-in for Brigadier's command builders (ArgumentBuilder, LiteralArgumentBuilder, RequiredArgumentBuilder).
// The built builders are the command tree itself: CommandDispatcher walks them.
package com.mojang.brigadier.builder

import com.mojang.brigadier.Command
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.suggestion.SuggestionProvider
import java.util.function.Predicate

abstract class ArgumentBuilder<S, T : ArgumentBuilder<S, T>> {
    val arguments: MutableList<ArgumentBuilder<S, *>> = mutableListOf()
    var command: Command<S>? = null
        private set
    var requirement: Predicate<S> = Predicate { true }
        private set

    protected abstract fun getThis(): T

    fun then(argument: ArgumentBuilder<S, *>): T {
        // This appends even when a child of the same name exists. Brigadier's command nodes
        // instead merge a same-named child into the existing one.
        arguments += argument
        return getThis()
    }

    fun executes(command: Command<S>): T {
        this.command = command
        return getThis()
    }

    fun requires(requirement: Predicate<S>): T {
        this.requirement = requirement
        return getThis()
    }
}

class LiteralArgumentBuilder<S>(val literal: String) : ArgumentBuilder<S, LiteralArgumentBuilder<S>>() {
    override fun getThis() = this

    companion object {
        @JvmStatic fun <S> literal(name: String): LiteralArgumentBuilder<S> = LiteralArgumentBuilder(name)
    }
}

class RequiredArgumentBuilder<S, T>(val name: String, val type: ArgumentType<T>) :
    ArgumentBuilder<S, RequiredArgumentBuilder<S, T>>() {
    var suggestionsProvider: SuggestionProvider<S>? = null
        private set

    override fun getThis() = this

    fun suggests(provider: SuggestionProvider<S>?): RequiredArgumentBuilder<S, T> {
        suggestionsProvider = provider
        return this
    }

    companion object {
        @JvmStatic fun <S, T> argument(name: String, type: ArgumentType<T>): RequiredArgumentBuilder<S, T> =
            RequiredArgumentBuilder(name, type)
    }
}
