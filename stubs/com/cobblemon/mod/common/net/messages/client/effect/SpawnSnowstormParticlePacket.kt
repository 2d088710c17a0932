// Stand-in for Cobblemon's SpawnSnowstormParticlePacket: tells nearby clients to play a Snowstorm (Bedrock) particle.
package com.cobblemon.mod.common.net.messages.client.effect

import com.cobblemon.mod.fabric.CobblemonFabric
import net.minecraft.class_1937
import net.minecraft.class_243
import net.minecraft.class_2596
import net.minecraft.class_2960
import net.minecraft.class_5321
import java.util.Locale

class SpawnSnowstormParticlePacket(val effectId: class_2960, val position: class_243) : class_2596 {

    /** Sends this packet to every player in the world [worldKey] within [distance] of (x, y, z). */
    fun sendToPlayersAround(x: Double, y: Double, z: Double, distance: Double, worldKey: class_5321<class_1937>) {
        val server = checkNotNull(CobblemonFabric.server) { "Cobblemon has no running server" }
        val world = server.worlds.firstOrNull { it.method_27983() == worldKey } ?: return
        for (player in world.players.toList()) {
            val dx = player.method_23317() - x
            val dy = player.method_23318() - y
            val dz = player.method_23321() - z
            if (dx * dx + dy * dy + dz * dz <= distance * distance) player.field_13987.method_14364(this)
        }
    }

    override fun toString(): String = String.format(
        Locale.ROOT, "SnowstormParticle(%s at (%.2f, %.2f, %.2f))",
        effectId, position.field_1352, position.field_1351, position.field_1350,
    )
}
