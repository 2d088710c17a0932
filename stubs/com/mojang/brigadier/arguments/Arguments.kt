// Stand-in for Brigadier's argument types (ArgumentType, StringArgumentType.word): one space-free token each.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.mojang.brigadier.suggestion.Suggestions
import com.mojang.brigadier.suggestion.SuggestionsBuilder
import java.util.concurrent.CompletableFuture

interface ArgumentType<T> {
    /** Turns one token of the command line into the value; throws CommandSyntaxException when it does not fit. */
    fun parse(token: String): T

    fun <S> listSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder): CompletableFuture<Suggestions> =
        builder.buildFuture()
}

class StringArgumentType private constructor() : ArgumentType<String> {
    override fun parse(token: String): String {
        if (!WORD.matches(token)) throw CommandSyntaxException("Expected a word, got '$token'")
        return token
    }

    companion object {
        private val WORD = Regex("[0-9A-Za-z_.+-]+")

        @JvmStatic fun word(): StringArgumentType = StringArgumentType()
        @JvmStatic fun getString(context: CommandContext<*>, name: String): String = context.getArgument(name, String::class.java)
    }
}
