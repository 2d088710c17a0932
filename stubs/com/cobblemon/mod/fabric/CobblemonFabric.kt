// Stand-in for Cobblemon's Fabric initializer: only remembers the running server for Cobblemon's packets.
package com.cobblemon.mod.fabric

import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.minecraft.server.MinecraftServer

object CobblemonFabric : ModInitializer {
    /** The server that is starting or running; null before SERVER_STARTING. */
    @Volatile var server: MinecraftServer? = null
        private set

    override fun onInitialize() {
        ServerLifecycleEvents.SERVER_STARTING.register { started -> server = started }
    }
}
