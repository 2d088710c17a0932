// Stand-in for Minecraft 1.21.1 commands (ServerCommandSource, CommandManager, GameProfileArgumentType): only what
// Dex Cosmetics calls, plus the dispatcher and suggestions the example host uses.
package net.minecraft

import com.mojang.authlib.GameProfile
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.builder.RequiredArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.mojang.brigadier.suggestion.Suggestions
import com.mojang.brigadier.suggestion.SuggestionsBuilder
import net.minecraft.server.MinecraftServer
import java.util.concurrent.CompletableFuture
import java.util.function.Supplier

/** ServerCommandSource: who runs a command (a player or the console), with which permission level. */
class class_2168(
    val server: MinecraftServer, val name: String, private val player: class_3222?, val level: Int,
    val silent: Boolean, val world: class_3218, val pos: class_243,
) {
    fun method_44023(): class_3222? = player
    fun method_9259(level: Int): Boolean = this.level >= level

    fun method_9213(message: class_2561) {
        if (!silent) server.print("error -> $name: ${message.string}")
    }

    /**
     * broadcastToOps is ignored here; in Minecraft, true also sends the feedback to other online
     * operators.
     */
    fun method_9226(feedback: Supplier<class_2561>, broadcastToOps: Boolean) {
        if (!silent) server.print("feedback -> $name: ${feedback.get().string}")
    }

    fun method_9230(level: Int): class_2168 = class_2168(server, name, player, maxOf(level, this.level), silent, world, pos)
    fun method_9217(): class_2168 = class_2168(server, name, player, level, true, world, pos)
}

/** CommandManager. */
class class_2170(private val server: MinecraftServer) {
    val dispatcher = CommandDispatcher<class_2168>()

    /** Runs [command] (a leading '/' is dropped); failures go to the source as errors. */
    fun method_44252(source: class_2168, command: String) {
        val line = command.removePrefix("/")
        server.print("command ${source.name}: $line")
        try {
            dispatcher.execute(line, source)
        } catch (e: CommandSyntaxException) {
            source.method_9213(class_2561.method_43470(e.message ?: line))
        } catch (e: Exception) {
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command"))
        }
    }

    fun suggest(source: class_2168, partialLine: String): List<String> = dispatcher.suggest(partialLine.removePrefix("/"), source)

    companion object {
        @JvmStatic fun method_9247(name: String): LiteralArgumentBuilder<class_2168> = LiteralArgumentBuilder.literal(name)

        @JvmStatic fun <T> method_9244(name: String, type: ArgumentType<T>): RequiredArgumentBuilder<class_2168, T> =
            RequiredArgumentBuilder.argument(name, type)
    }
}

/** GameProfileArgumentType: a player name, resolved against the profile cache (everyone who has joined) when the command runs. */
class class_2191 private constructor() : ArgumentType<String> {
    override fun parse(token: String): String = token

    override fun <S> listSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder): CompletableFuture<Suggestions> {
        val source = context.source as? class_2168 ?: return builder.buildFuture()
        // Only online player names are suggested, by case-insensitive prefix; Minecraft also
        // suggests selectors.
        for (player in source.server.method_3760().method_14571()) {
            val name = player.profile.name
            if (name.lowercase().startsWith(builder.remainingLowerCase)) builder.suggest(name)
        }
        return builder.buildFuture()
    }

    companion object {
        @JvmStatic fun method_9329(): class_2191 = class_2191()

        @JvmStatic fun method_9330(context: CommandContext<class_2168>, name: String): Collection<GameProfile> {
            val wanted = context.getArgument(name, String::class.java)
            val found = listOfNotNull(context.source.server.method_3760().knownProfiles[wanted.lowercase()])
            if (found.isEmpty()) throw CommandSyntaxException("Unknown player")
            return found
        }
    }
}
