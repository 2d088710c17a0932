// The example server: does the host's part (a Minecraft server with Fabric and the mods Dex Cosmetics calls,
// all stand-ins from stubs/) around the mod, which it starts from fabric.mod.json's main entrypoint. Console lines
// drive players and ticks; every effect the host is asked for prints one line.
package example

import com.cobblemon.mod.fabric.CobblemonFabric
import com.google.gson.JsonParser
import eu.pb4.polymer.autohost.impl.AutoHost
import eu.pb4.polymer.core.api.item.PolymerItemUtils
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.fabricmc.fabric.api.networking.v1.PacketSender
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_1799
import net.minecraft.class_2813
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.class_4050
import net.minecraft.class_7923
import net.minecraft.server.MinecraftServer

/** The mods that every run has loaded; `--mods` adds others (cobblemon, luckperms). */
val BASE_MODS = setOf("minecraft", "fabric-api", "fabric-language-kotlin", "polymer", "sgui", "placeholder-api", "dex_cosmetics")

/**
 * Built once per run: init wires the host and fires the startup events. Each line() call runs one
 * console line and then sync(), and stop() fires the stopping event.
 */
class ExampleServer(runDir: Path, mods: Set<String> = emptySet(), output: (String) -> Unit = ::println) {
    val server: MinecraftServer
    // Holds the last held-item text printed for each player name. sync() compares against it so
    // only changes print, and quit drops the entry so a player who rejoins gets a fresh line.
    private val heldSeen = HashMap<String, String>()

    init {
        // createDirectories does nothing for folders that already exist, so a rerun in the same
        // run folder keeps its config and world.
        for (dir in listOf("config", "world", "polymer")) Files.createDirectories(runDir.resolve(dir))
        // This must come before any initializer runs, so isModLoaded checks made during
        // onInitialize see BASE_MODS plus the --mods set.
        FabricLoader.getInstance().setUp(runDir, BASE_MODS + mods)
        server = MinecraftServer(runDir).also { it.output = output }
        AutoHost().onInitialize()
        // Cobblemon is set up only when --mods names it, and before the mod's entrypoint, so the
        // mod finds it already initialized.
        if ("cobblemon" in mods) CobblemonFabric.onInitialize()
        modEntrypoint().onInitialize()
        // This fires after the entrypoint so the command callbacks it registered hear this one
        // call. The two nulls fill the registry-access and environment arguments.
        CommandRegistrationCallback.EVENT.invoker().register(server.method_3734().dispatcher, null, null)
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server)
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server)
    }

    /** fabric.mod.json's main entrypoint; through the Kotlin adapter an `object` is its INSTANCE. */
    private fun modEntrypoint(): ModInitializer {
        val json = javaClass.getResourceAsStream("/fabric.mod.json")!!.reader().use { JsonParser.parseReader(it) }
        val entry = json.asJsonObject.getAsJsonObject("entrypoints").getAsJsonArray("main")[0]
        // An entry may be a bare class name or an object whose value field holds the name, e.g.
        // {"adapter":"kotlin","value":"a.B"}.
        val cls = Class.forName(if (entry.isJsonObject) entry.asJsonObject["value"].asString else entry.asString)
        // A Kotlin object compiles to a static INSTANCE field, read here with get(null). A plain
        // class instead has its no-argument constructor called.
        val instance = cls.declaredFields.firstOrNull { it.name == "INSTANCE" }?.get(null)
        return (instance ?: cls.getDeclaredConstructor().newInstance()) as ModInitializer
    }

    fun player(name: String): class_3222 =
        server.method_3760().byName(name) ?: throw IllegalArgumentException("no player $name")

    /** Runs one console line; false once it is `stop`. */
    fun line(text: String): Boolean {
        // Words are split on single spaces with empties dropped, so "join  Alice" still gives
        // [join, Alice]. A blank line is skipped and keeps the loop going.
        val words = text.trim().split(" ").filter { it.isNotEmpty() }
        if (words.isEmpty()) return true
        val manager = server.method_3760()
        when {
            words[0] == "stop" -> return false
            words[0].startsWith("/") -> server.method_3734().method_44252(server.console, text.trim())
            // "Alice /dex open" runs "/dex open" as Alice: everything after the first space, with
            // Alice's own command source and permission level.
            words.size > 1 && words[1].startsWith("/") ->
                server.method_3734().method_44252(player(words[0]).method_5671(), text.trim().substringAfter(' '))
            words[0] == "join" -> {
                // "join Alice op" connects Alice with op; any other third word, or none, connects
                // without it.
                val player = manager.connect(words[1], words.getOrNull(2) == "op")
                val handler = player.field_13987
                ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, PacketSender { handler.method_14364(it) }, server)
            }
            words[0] == "quit" -> {
                val player = player(words[1])
                // Disconnect listeners run before removal, while the player is still in the player
                // list.
                ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server)
                manager.remove(player)
                heldSeen.remove(words[1])
            }
            words[0] == "tab" -> {
                // This drops the first two words and a leading slash but keeps trailing spaces. So
                // "tab Alice /dex " asks for completions of "dex ", i.e. the word after dex.
                val partial = text.trimStart().substringAfter(' ').substringAfter(' ').removePrefix("/")
                val list = server.method_3734().suggest(player(words[1]).method_5671(), partial)
                server.print("suggestions -> ${words[1]}: ${list.joinToString(", ")}")
            }
            words[0] == "click" -> {
                val player = player(words[1])
                // The click packet carries the sync id of whatever screen is open at that moment,
                // so it targets the current screen. A non-numeric slot throws
                // NumberFormatException.
                player.field_13987.method_12076(class_2813(player.field_7512.field_7763, words[2].toInt()))
            }
            words[0] == "hold" ->
                player(words[1]).mainHand = class_1799(class_7923.field_41178.method_10223(class_2960.method_12829(words[2])!!))
            words[0] == "pose" ->
                player(words[1]).pose = class_4050.entries.first { it.label.equals(words[2], ignoreCase = true) }
            words[0] == "respawn" -> {
                val old = player(words[1])
                // The event gets the old player and the one respawn returns, with false as the
                // alive flag.
                ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, manager.respawn(old), false)
            }
            words[0] == "world" -> {
                val player = player(words[1])
                // The origin is read before moveTo changes the player's world, so the event gets
                // both worlds.
                val origin = player.method_37908() as net.minecraft.class_3218
                val destination = server.getWorld(class_2960.method_12829(words[2])!!)
                manager.moveTo(player, destination)
                ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.invoker().afterChangeWorld(player, origin, destination)
            }
            // "tick 20" runs 20 ticks and syncs after each, so per-tick changes print in order; a
            // bare "tick" runs one.
            words[0] == "tick" -> repeat(words.getOrNull(1)?.toInt() ?: 1) {
                server.tickWorlds()
                ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server)
                sync()
            }
            else -> server.print("unknown line: $text")
        }
        // Every handled line ends with a sync, so the effects of a command or click reach the
        // output at once; unchanged state prints nothing.
        sync()
        return true
    }

    /** Sends what changed to each client: its open screen, and its held item as Polymer lets the client see it. */
    private fun sync() {
        for (player in server.method_3760().method_14571()) {
            player.field_7512.sendContentUpdates()
            val held = PolymerItemUtils.getPolymerItemStack(player.method_6047(), player).toString()
            val name = player.method_5820()
            // put returns the previous value, which is null on a player's first sync, so the first
            // sync for each player always prints.
            if (heldSeen.put(name, held) != held) server.print("held -> $name: $held")
        }
    }

    // This fires SERVER_STOPPING only; no world or player teardown happens here.
    fun stop() = ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server)
}

/** `[--run DIR] [--mods cobblemon,luckperms]`, then console lines on standard input until `stop` or its end. */
fun main(args: Array<String>) {
    // A flag's value is the next argument, so a flag given last throws
    // ArrayIndexOutOfBoundsException.
    val run = args.indexOf("--run").takeIf { it >= 0 }?.let { args[it + 1] } ?: "run"
    val mods = args.indexOf("--mods").takeIf { it >= 0 }?.let { args[it + 1].split(",").toSet() } ?: emptySet()
    val host = ExampleServer(Paths.get(run), mods)
    while (true) {
        // End of input counts like stop: the loop ends and stop() still fires.
        val text = readLine() ?: break
        if (!host.line(text)) break
    }
    host.stop()
}
