// Stand-in for Fabric API's server lifecycle and tick events: each event calls every registered listener in order.
package net.fabricmc.fabric.api.event.lifecycle.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.server.MinecraftServer

/**
 * Only three lifecycle events are here; Fabric API also has others, such as SERVER_STOPPED.
 */
object ServerLifecycleEvents {
    fun interface ServerStarting { fun onServerStarting(server: MinecraftServer) }
    fun interface ServerStarted { fun onServerStarted(server: MinecraftServer) }
    fun interface ServerStopping { fun onServerStopping(server: MinecraftServer) }

    @JvmField
    val SERVER_STARTING: Event<ServerStarting> =
        Event.create { ls -> ServerStarting { s -> ls.forEach { it.onServerStarting(s) } } }

    @JvmField
    val SERVER_STARTED: Event<ServerStarted> =
        Event.create { ls -> ServerStarted { s -> ls.forEach { it.onServerStarted(s) } } }

    @JvmField
    val SERVER_STOPPING: Event<ServerStopping> =
        Event.create { ls -> ServerStopping { s -> ls.forEach { it.onServerStopping(s) } } }
}

/**
 * Fabric API also has START_SERVER_TICK and per-world tick events, which are not here.
 */
object ServerTickEvents {
    fun interface EndTick { fun onEndTick(server: MinecraftServer) }

    @JvmField
    val END_SERVER_TICK: Event<EndTick> =
        Event.create { ls -> EndTick { s -> ls.forEach { it.onEndTick(s) } } }
}
