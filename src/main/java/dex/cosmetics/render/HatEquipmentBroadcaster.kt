package dex.cosmetics.render

import com.mojang.datafixers.util.Pair
import dex.cosmetics.cosmetic.types.HatCosmetic
import dex.cosmetics.polymer.CosmeticItems
import net.minecraft.class_1304
import net.minecraft.class_1799
import net.minecraft.class_2653
import net.minecraft.class_2744
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Broadcasts hat cosmetics as head equipment packets so nearby players
 * (and the wearer's own client) render the hat server-authoritatively.
 *
 * Active-hat state is held in a map keyed by player UUID so we can re-send to
 * newly-joined players and to the wearer after an inventory resync.
 */
object HatEquipmentBroadcaster {

    /**
     * Re-sends [player]'s stored hat to the wearer only. Call after anything
     * that resyncs the player's inventory, since the resync sends the real
     * head slot instead of the hat.
     */
    @JvmStatic
    fun refreshFor(player: class_3222) {
        val cosmetic = equipped[player.method_5667()] ?: return
        broadcastFor(player, cosmetic, toWearer = true, toOthers = false)
    }

    /**
     * Sends a slot update with syncId -1 and slot -1, which resets the cursor
     * stack on the wearer's client. Does nothing if the player wears no hat.
     */
    @JvmStatic
    fun clearCursorFor(player: class_3222) {
        if (equipped[player.method_5667()] == null) return
        val sh = player.field_7498
        player.field_13987.method_14364(
            class_2653(
                -1, sh.method_37422(), -1, class_1799.field_8037
            )
        )
    }

    /**
     * The wearer gets the hat every tick so resyncs are overwritten quickly. Others get it every
     * 4th tick, so 20 ticks send them 5 updates.
     */
    private const val OTHERS_REBROADCAST_INTERVAL = 4 // once per 4 ticks

    /**
     * Index of the head armor slot in the player inventory screen handler
     * (0 = crafting output, 1-4 = crafting grid, 5 = helmet, 6 = chestplate,
     * 7 = leggings, 8 = boots).
     */
    private const val PLAYER_INVENTORY_HELMET_SLOT = 5

    /** Hats currently active, by wearer UUID. */
    private val equipped = ConcurrentHashMap<UUID, HatCosmetic>()
    /**
     * Only used modulo 4. After overflow to negative, every 4th value is still 0, so the cadence
     * holds.
     */
    private var tickCounter = 0

    fun setHat(player: class_3222, hat: HatCosmetic?) {
        if (hat == null) {
            // The real head item is only sent when a hat was actually stored. Clearing a player
            // with no hat sends nothing.
            if (equipped.remove(player.method_5667()) != null) {
                // Show the player's real head item again to everyone.
                val real = player.method_6118(class_1304.field_6169)
                sendToWearer(player, real)
                sendToOthers(player, real)
            }
            return
        }
        // Stored before broadcasting so tick and onPlayerJoin re-sends include it.
        equipped[player.method_5667()] = hat
        broadcastFor(player, hat, toWearer = true, toOthers = true)
    }

    fun onPlayerJoin(player: class_3222) {
        // Inform the new guy about anyone already wearing a hat.
        val server = player.field_13995
        for ((uuid, hat) in equipped) {
            // The joining player's own hat reaches them through tick, which sends to every wearer
            // each tick.
            if (uuid == player.method_5667()) continue
            // A wearer who is not online is skipped but stays in the map until onPlayerQuit
            // removes them.
            val wearer = server.method_3760().method_14602(uuid) ?: continue
            player.field_13987.method_14364(packetFor(wearer, CosmeticItems.iconStack(hat)))
        }
    }

    fun onPlayerQuit(player: class_3222) {
        // Only drops the stored state; no packet is sent.
        equipped.remove(player.method_5667())
    }

    /** Re-sends every active hat: to the wearer each tick, to others every [OTHERS_REBROADCAST_INTERVAL] ticks. */
    fun tick(server: MinecraftServer) {
        tickCounter++
        val sendToOthersThisTick = tickCounter % OTHERS_REBROADCAST_INTERVAL == 0
        for ((uuid, hat) in equipped) {
            // Players not found are skipped without being removed from the map.
            val player = server.method_3760().method_14602(uuid) ?: continue
            broadcastFor(player, hat, toWearer = true, toOthers = sendToOthersThisTick)
        }
    }

    private fun broadcastFor(
        player: class_3222,
        hat: HatCosmetic,
        toWearer: Boolean,
        toOthers: Boolean,
    ) {
        val item = CosmeticItems.iconStack(hat)
        if (toWearer) sendToWearer(player, item)
        if (toOthers) sendToOthers(player, item)
    }

    /**
     * Two packets are sent to the wearer:
     * - a slot update for the helmet slot of their inventory screen handler.
     * - an equipment update that drives the third-person avatar render.
     */
    private fun sendToWearer(player: class_3222, item: class_1799) {
        val sh = player.field_7498
        player.field_13987.method_14364(
            class_2653(
                sh.field_7763, sh.method_37422(), PLAYER_INVENTORY_HELMET_SLOT, item
            )
        )
        player.field_13987.method_14364(packetFor(player, item))
    }

    private fun sendToOthers(player: class_3222, item: class_1799) {
        // Assumes the player is in a server world; the cast throws otherwise.
        val world = player.method_37908() as class_3218
        world.method_14178().method_18754(player, packetFor(player, item))
    }

    /**
     * Only the head slot is listed, so this packet carries no other equipment.
     */
    private fun packetFor(player: class_3222, item: class_1799): class_2744 =
        class_2744(
            player.method_5628(),
            listOf(Pair.of(class_1304.field_6169, item)),
        )
}
