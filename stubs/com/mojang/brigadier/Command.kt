// Stand-in for Brigadier's Command and CommandDispatcher: space-separated tokens walked down the registered builders.
package com.mojang.brigadier

import com.mojang.brigadier.builder.ArgumentBuilder
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.builder.RequiredArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.mojang.brigadier.suggestion.SuggestionsBuilder

fun interface Command<S> {
    fun run(context: CommandContext<S>): Int

    companion object {
        const val SINGLE_SUCCESS = 1
    }
}

class CommandDispatcher<S> {
    private val roots = mutableListOf<LiteralArgumentBuilder<S>>()

    fun register(command: LiteralArgumentBuilder<S>): LiteralArgumentBuilder<S> {
        roots += command
        return command
    }

    fun execute(line: String, source: S): Int {
        // Tokens are cut at every space, so no argument can span one. Brigadier reads the line
        // with a StringReader, where quoted and greedy string arguments may contain spaces.
        val tokens = line.split(' ').filter { it.isNotEmpty() }
        val args = LinkedHashMap<String, Any?>()
        var children: List<ArgumentBuilder<S, *>> = roots
        var node: ArgumentBuilder<S, *>? = null
        for (token in tokens) {
            node = step(children, token, source, args) { e -> throw e ?: unknown(line) }
            children = node.arguments
        }
        val command = node?.command ?: throw unknown(line)
        return command.run(CommandContext(source, args, line))
    }

    /** Sorted, distinct completions for the last (possibly empty) token of [partialLine]. */
    fun suggest(partialLine: String, source: S): List<String> {
        val tokens = partialLine.split(' ')
        val partial = tokens.last()
        val args = LinkedHashMap<String, Any?>()
        var children: List<ArgumentBuilder<S, *>> = roots
        for (token in tokens.dropLast(1).filter { it.isNotEmpty() }) {
            children = step(children, token, source, args) { return emptyList() }.arguments
        }
        val context = CommandContext(source, args, partialLine)
        val builder = SuggestionsBuilder(partialLine, partialLine.length - partial.length)
        val out = mutableListOf<String>()
        for (child in children.filter { it.requirement.test(source) }) {
            when (child) {
                is LiteralArgumentBuilder -> if (child.literal.lowercase().startsWith(builder.remainingLowerCase)) out += child.literal
                is RequiredArgumentBuilder<S, *> -> {
                    val provided = child.suggestionsProvider?.getSuggestions(context, builder)
                        ?: child.type.listSuggestions(context, builder)
                    out += provided.join().list
                }
            }
        }
        return out.distinct().sorted()
    }

    /** The visible child [token] leads to: a literal first, then the first argument that parses it. */
    private inline fun step(
        children: List<ArgumentBuilder<S, *>>, token: String, source: S, args: MutableMap<String, Any?>,
        noMatch: (CommandSyntaxException?) -> Nothing,
    ): ArgumentBuilder<S, *> {
        val visible = children.filter { it.requirement.test(source) }
        visible.firstOrNull { it is LiteralArgumentBuilder && it.literal == token }?.let { return it }
        var error: CommandSyntaxException? = null
        for (child in visible) {
            if (child !is RequiredArgumentBuilder<S, *>) continue
            try {
                args[child.name] = child.type.parse(token)
                return child
            } catch (e: CommandSyntaxException) {
                error = error ?: e
            }
        }
        noMatch(error)
    }

    private fun unknown(line: String) = CommandSyntaxException("Unknown or incomplete command: $line")
}
