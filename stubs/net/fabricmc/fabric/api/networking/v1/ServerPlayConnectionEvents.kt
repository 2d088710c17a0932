// Stand-in for Fabric API's play-connection events (join / disconnect) and PacketSender.
package net.fabricmc.fabric.api.networking.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_2596
import net.minecraft.class_3244
import net.minecraft.server.MinecraftServer

/**
 * Only sendPacket is declared here; Fabric API's PacketSender has more methods, such as
 * disconnect.
 */
fun interface PacketSender {
    fun sendPacket(packet: class_2596)
}

object ServerPlayConnectionEvents {
    fun interface Join { fun onPlayReady(handler: class_3244, sender: PacketSender, server: MinecraftServer) }
    fun interface Disconnect { fun onPlayDisconnect(handler: class_3244, server: MinecraftServer) }

    @JvmField
    val JOIN: Event<Join> =
        Event.create { ls -> Join { h, p, s -> ls.forEach { it.onPlayReady(h, p, s) } } }

    @JvmField
    val DISCONNECT: Event<Disconnect> =
        Event.create { ls -> Disconnect { h, s -> ls.forEach { it.onPlayDisconnect(h, s) } } }
}
