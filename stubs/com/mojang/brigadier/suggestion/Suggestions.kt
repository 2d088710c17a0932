// Stand-in for Brigadier's suggestion API (Suggestions, SuggestionsBuilder, SuggestionProvider): plain strings only.
package com.mojang.brigadier.suggestion

import com.mojang.brigadier.context.CommandContext
import java.util.concurrent.CompletableFuture

class Suggestions(val list: List<String>)

class SuggestionsBuilder(val input: String, val start: Int) {
    val remaining: String = input.substring(start)
    val remainingLowerCase: String = remaining.lowercase()
    private val result = mutableListOf<String>()

    /**
     * Keeps every text; Brigadier drops a suggestion equal to the remaining input.
     */
    fun suggest(text: String): SuggestionsBuilder {
        result += text
        return this
    }

    fun build(): Suggestions = Suggestions(result.toList())
    fun buildFuture(): CompletableFuture<Suggestions> = CompletableFuture.completedFuture(build())
}

fun interface SuggestionProvider<S> {
    fun getSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder): CompletableFuture<Suggestions>
}
