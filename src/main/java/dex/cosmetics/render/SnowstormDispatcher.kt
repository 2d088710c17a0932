/*
 * Sends a Snowstorm particle from cobblemon to players within a radius of a world position, but
 * only when the cobblemon mod is loaded. The mod check runs once, when the object initialises, and
 * is logged then. Each dispatch call is gated on it, and a flag keeps the missing-mod warning to
 * one message.
 */
package dex.cosmetics.render

import com.cobblemon.mod.common.net.messages.client.effect.SpawnSnowstormParticlePacket
import dex.cosmetics.DexCosmetics
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_243
import net.minecraft.class_2960
import net.minecraft.class_3218

/**
 * Dispatches a Snowstorm particle to nearby players using the
 * `SpawnSnowstormParticlePacket` from the cobblemon jar.
 *
 * Soft-dep: if cobblemon is not loaded (FabricLoader check), all calls are
 * no-ops and a warning is logged once.
 */
object SnowstormDispatcher {

    /**
     * Read once at initialisation and reused by every dispatch call.
     */
    private val cobblemonLoaded = FabricLoader.getInstance().isModLoaded("cobblemon")
    private var warnedMissing = false

    init {
        if (cobblemonLoaded) {
            DexCosmetics.LOGGER.info("Snowstorm dispatcher: cobblemon detected, snowstorm effect cosmetics enabled")
        } else {
            DexCosmetics.LOGGER.info("Snowstorm dispatcher: cobblemon not loaded, snowstorm effect cosmetics will be skipped")
        }
    }

    fun dispatch(world: class_3218, particleId: class_2960, pos: class_243, broadcastRadius: Double) {
        if (!cobblemonLoaded) {
            // The flag is set after the first warning, so repeated calls without cobblemon return
            // quietly.
            if (!warnedMissing) {
                DexCosmetics.LOGGER.warn(
                    "Snowstorm cosmetic equipped but cobblemon is not installed — particle '{}' will not render",
                    particleId,
                )
                warnedMissing = true
            }
            return
        }
        // The cobblemon packet type appears only in doDispatch, which runs only after the loaded
        // check has passed.
        doDispatch(world, particleId, pos, broadcastRadius)
    }

    private fun doDispatch(world: class_3218, particleId: class_2960, pos: class_243, broadcastRadius: Double) {
        val packet = SpawnSnowstormParticlePacket(
            particleId, pos,
        )
        packet.sendToPlayersAround(pos.field_1352, pos.field_1351, pos.field_1350, broadcastRadius, world.method_27983())
    }
}
