/*
 * Hooks the end of every server tick and does three things in order: it re-applies equipped
 * cosmetics for players queued by join, respawn or world change, then ticks each online player's
 * cosmetics, then ticks HatEquipmentBroadcaster. syncFromEquipped reads DexCosmetics.playerData
 * and sends each slot's choice to HatEquipmentBroadcaster, GlowTeamManager or
 * BackPassengerRenderer, passing null when nothing usable is equipped. tickPlayer drives the
 * per-tick parts through EffectApplier and BackPassengerRenderer. Nothing runs until register is
 * called, and each extra call adds another listener.
 */
package dex.cosmetics.render

import dex.cosmetics.DexCosmetics
import dex.cosmetics.cosmetic.CosmeticRegistry
import dex.cosmetics.cosmetic.CosmeticType
import dex.cosmetics.cosmetic.types.BackpackCosmetic
import dex.cosmetics.cosmetic.types.EffectCosmetic
import dex.cosmetics.cosmetic.types.HatCosmetic
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.minecraft.class_3222
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-tick driver for equipped cosmetics.
 *
 * Every server tick the equipped cosmetics of each online player are ticked
 * (via [tickPlayer]). After a join, respawn or world change the player's
 * equipped cosmetics are re-applied on the next server tick.
 */
class CosmeticTicker(private val registry: CosmeticRegistry) {

    /** Players whose equipped cosmetics are re-applied at the end of the
     *  next server tick. */
    private val pendingInitialSync = ConcurrentHashMap.newKeySet<UUID>()

    fun register() {
        ServerTickEvents.END_SERVER_TICK.register { server ->
            // Drain initial-sync requests queued by join, respawn and world changes.
            if (pendingInitialSync.isNotEmpty()) {
                // Taking a list before clearing lets the loop work on a fixed set of UUIDs while
                // the concurrent set stays open to new adds.
                val toSync = pendingInitialSync.toList()
                pendingInitialSync.clear()
                for (uuid in toSync) {
                    // A queued player who is no longer on the server is not found and is skipped.
                    val player = server.method_3760().method_14602(uuid) ?: continue
                    syncFromEquipped(player)
                }
            }
            // Runs after the sync, so a stand spawned by setBack earlier in this tick is already
            // tracked when BackPassengerRenderer.tick runs.
            for (player in server.method_3760().method_14571()) {
                tickPlayer(player)
            }
            HatEquipmentBroadcaster.tick(server)
        }
    }

    fun onPlayerJoin(player: class_3222) {
        HatEquipmentBroadcaster.onPlayerJoin(player)
        pendingInitialSync.add(player.method_5667())
    }

    fun onPlayerQuit(player: class_3222) {
        HatEquipmentBroadcaster.onPlayerQuit(player)
        GlowTeamManager.clear(player)
        BackPassengerRenderer.despawn(player)
    }

    fun onPlayerRespawnOrChangeWorld(newPlayer: class_3222) {
        // The old stand is removed at once, while the new one is spawned by the queued sync at the
        // end of the next server tick.
        BackPassengerRenderer.despawn(newPlayer)
        pendingInitialSync.add(newPlayer.method_5667())
    }

    /**
     * Walks every CosmeticType rather than the snapshot. That way empty slots, unknown ids and ids
     * of the wrong class reach the handlers as null, clearing the hat, glow or backpack.
     */
    fun syncFromEquipped(player: class_3222) {
        val data = DexCosmetics.playerData
        val equipped = data.get(player.method_5667())?.equipped ?: return
        val snapshot = equipped.snapshot()
        for (type in CosmeticType.entries) {
            val wantedId = snapshot[type]
            when (type) {
                CosmeticType.HAT -> {
                    HatEquipmentBroadcaster.setHat(
                        player,
                        wantedId?.let { registry.get(it) as? HatCosmetic },
                    )
                }
                CosmeticType.EFFECT -> {
                    val ec = wantedId?.let { registry.get(it) as? EffectCosmetic }
                    // Only a Glow effect is passed; any other effect type, or no effect, reaches
                    // GlowTeamManager.apply as null.
                    GlowTeamManager.apply(player, ec?.effect as? EffectCosmetic.Effect.Glow)
                }
                CosmeticType.BACKPACK -> {
                    val bp = wantedId?.let { registry.get(it) as? BackpackCosmetic }
                    BackPassengerRenderer.setBack(player, bp)
                }
                // These types get no sync work here.
                CosmeticType.ITEM_SKIN, CosmeticType.BALLOON, CosmeticType.POKEMON -> {}
            }
        }
    }

    /**
     * Unlike syncFromEquipped, only filled slots are visited, and ids the registry does not know
     * are skipped.
     */
    private fun tickPlayer(player: class_3222) {
        val data = DexCosmetics.playerData
        val equipped = data.get(player.method_5667())?.equipped ?: return
        for ((type, id) in equipped.snapshot()) {
            val def = registry.get(id) ?: continue
            when (type) {
                // This plain cast requires an id in the EFFECT slot to resolve to an
                // EffectCosmetic; a different class throws ClassCastException, whereas
                // syncFromEquipped uses a safe cast for the same lookup.
                CosmeticType.EFFECT -> EffectApplier.tick(player, def as EffectCosmetic)
                // The id only serves as the equipped check here, because BackPassengerRenderer
                // works from its own ENTRIES and PARKED state.
                CosmeticType.BACKPACK -> BackPassengerRenderer.tick(player)
                CosmeticType.HAT -> {}
                CosmeticType.ITEM_SKIN,
                CosmeticType.BALLOON,
                CosmeticType.POKEMON -> {}
            }
        }
    }
}
