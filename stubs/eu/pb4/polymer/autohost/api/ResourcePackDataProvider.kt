// Stand-in for polymer-autohost's ResourcePackDataProvider: something that can serve the pack to players.
package eu.pb4.polymer.autohost.api

import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer

interface ResourcePackDataProvider {
    fun isReady(): Boolean

    fun serverStopped(server: MinecraftServer)

    /** Offers the pack to [player]; true when it was offered. */
    fun offer(player: class_3222): Boolean
}
