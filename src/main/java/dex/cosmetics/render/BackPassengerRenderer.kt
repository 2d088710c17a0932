/*
 * Keeps at most one back-cosmetic stand per player in ENTRIES and a parked cosmetic in PARKED,
 * both keyed by player.method_5667(), with the pose read through player.method_18376() checked
 * against HIDE_POSES. setBack replaces whatever the player had, then either spawns right away or
 * parks. tick moves a live entry into PARKED when a hiding pose starts, respawns from PARKED when
 * it ends, and otherwise copies the player's field_6283 onto the stand. despawn drops the entry
 * without touching PARKED, so a parked cosmetic survives it.
 */
package dex.cosmetics.render

import dex.cosmetics.cosmetic.types.BackpackCosmetic
import dex.cosmetics.polymer.CosmeticItems
import net.minecraft.class_1304
import net.minecraft.class_1531
import net.minecraft.class_2487
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.class_4050
import net.minecraft.class_5134
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks an invisible marker armor stand riding each player, wearing the icon of the
 * selected [BackpackCosmetic] in its head slot.
 *
 * While the player is in one of the hiding poses the stand is removed and the cosmetic
 * is parked; it is spawned again once the player leaves that pose.
 */
object BackPassengerRenderer {

    /**
     * Both callers of spawnFor first ensure no entry exists: setBack despawns, and tick checks
     * current == null. So a spawn never overwrites a tracked stand.
     */
    private val ENTRIES = ConcurrentHashMap<UUID, Entry>()

    // Cosmetics waiting to be respawned once the player leaves a hiding pose.
    private val PARKED = ConcurrentHashMap<UUID, BackpackCosmetic>()

    private val HIDE_POSES = setOf(
        class_4050.field_18079, class_4050.field_18077, class_4050.field_18078, class_4050.field_18080,
    )

    /**
     * Clearing both the live stand and any parked cosmetic first means a null cosmetic fully
     * removes the backpack, and repeated calls never leave two stands.
     */
    fun setBack(player: class_3222, cosmetic: BackpackCosmetic?) {
        despawn(player)
        PARKED.remove(player.method_5667())
        if (cosmetic == null) return
        // Already hiding: only the choice is recorded, and tick spawns it on the first tick after
        // the pose ends.
        if (player.method_18376() in HIDE_POSES) {
            PARKED[player.method_5667()] = cosmetic
            return
        }
        spawnFor(player, cosmetic)
    }

    fun despawn(player: class_3222) {
        // Removing the entry first makes later calls, for example a quit after a respawn, return
        // early.
        val entry = ENTRIES.remove(player.method_5667()) ?: return
        entry.armorStand.method_5848()
        entry.armorStand.method_31472()
    }

    fun tick(player: class_3222) {
        // The hide check runs before the respawn check, so a parked cosmetic stays parked on every
        // tick the pose is still in HIDE_POSES.
        val hide = player.method_18376() in HIDE_POSES
        val current = ENTRIES[player.method_5667()]
        if (hide) {
            if (current != null) {
                PARKED[player.method_5667()] = current.cosmetic
                despawn(player)
            }
            return
        }
        // Removed even when a stand already exists; in that case the parked value is dropped and
        // the current stand keeps its own cosmetic.
        val parked = PARKED.remove(player.method_5667())
        if (parked != null && current == null) {
            spawnFor(player, parked)
            return
        }
        if (current != null) {
            // These are the same three values spawnFor sets at spawn, so the stand keeps following
            // the player's field_6283 after spawning.
            val yaw = player.field_6283
            current.armorStand.method_36456(yaw)
            current.armorStand.field_6283 = yaw
            current.armorStand.field_6241 = yaw
        }
    }

    private data class Entry(val armorStand: class_1531, val cosmetic: BackpackCosmetic)

    private fun spawnFor(player: class_3222, cosmetic: BackpackCosmetic) {
        val world = player.method_37908() as class_3218
        val stand = class_1531(world, player.method_23317(), player.method_23318(), player.method_23321())
        stand.method_5684(true)
        stand.method_5875(true)
        val nbt = class_2487()
        nbt.method_10556("Invisible", true)
        nbt.method_10556("Marker", true)
        nbt.method_10556("NoBasePlate", true)
        stand.method_5749(nbt)
        stand.method_5673(class_1304.field_6169, CosmeticItems.iconStack(cosmetic))
        stand.method_36456(player.field_6283)
        stand.field_6283 = player.field_6283
        stand.field_6241 = player.field_6283
        /**
         * Only cosmetic.scale.x is used; if the attribute lookup returns null, no scale is
         * applied.
         */
        stand.method_5996(class_5134.field_47760)?.method_6192(cosmetic.scale.x.toDouble())
        stand.method_5873(player, true)
        world.method_8649(stand)
        /**
         * The entry is recorded only after the stand has been added to the world.
         */
        ENTRIES[player.method_5667()] = Entry(stand, cosmetic)
    }
}
