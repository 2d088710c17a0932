package dex.cosmetics.data

import dex.cosmetics.cosmetic.CosmeticType
import dex.cosmetics.cosmetic.EquippedCosmetics
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory cosmetic state for one player: what they own and what they have equipped.
 *
 * Ownership is a thread-safe set so it can be read and changed from different threads.
 *
 * Equipped state is an [EquippedCosmetics], whose slots may be empty.
 */
class PlayerCosmeticData(val uuid: UUID) {
    /**
     * Concurrent key set, so owns() and grant/revoke need no external locking.
     */
    private val owned = ConcurrentHashMap.newKeySet<String>()
    val equipped = EquippedCosmetics()

    /** True when there are unsaved changes. */
    @Volatile
    var dirty: Boolean = false
        private set

    /**
     * A copy, so callers can iterate while other threads change ownership.
     */
    fun ownedSnapshot(): Set<String> = owned.toSet()
    fun owns(cosmeticId: String): Boolean = cosmeticId in owned

    fun grant(cosmeticId: String): Boolean {
        val added = owned.add(cosmeticId)
        // Duplicate grants change nothing and leave dirty untouched.
        if (added) dirty = true
        return added
    }

    fun revoke(cosmeticId: String): Boolean {
        val removed = owned.remove(cosmeticId)
        if (removed) {
            dirty = true
            // If the revoked cosmetic was equipped, clear that slot rather than leaving a dangling id.
            val slotType = equipped.snapshot().entries.firstOrNull { it.value == cosmeticId }?.key
            if (slotType != null) equipped[slotType] = null
        }
        return removed
    }

    fun equip(type: CosmeticType, cosmeticId: String?) {
        equipped[type] = cosmeticId
        // Marked dirty even when the slot already held this id or is being cleared.
        dirty = true
    }

    fun markClean() { dirty = false }

    /** Replaces ownership from storage wholesale (used on load). */
    fun loadOwned(ids: Collection<String>) {
        // In the manager's load path this runs before the object is cached, so no reader sees the
        // set between clear and addAll.
        owned.clear()
        owned.addAll(ids)
    }
}
