package dex.cosmetics.cosmetic

import java.util.EnumMap

/**
 * Per-type slot storage for cosmetics equipped on a player.
 *
 * The map is sparse — a missing entry means the slot is empty.
 */
class EquippedCosmetics {
    private val slots: MutableMap<CosmeticType, String> = EnumMap(CosmeticType::class.java)

    fun get(type: CosmeticType): String? = slots[type]

    /**
     * Assigning null removes the entry, which keeps the map sparse.
     */
    operator fun set(type: CosmeticType, cosmeticId: String?) {
        if (cosmeticId == null) slots.remove(type) else slots[type] = cosmeticId
    }

    /**
     * Returns a copy, so callers cannot change slots through it.
     */
    fun snapshot(): Map<CosmeticType, String> = EnumMap(slots)

    fun clear() = slots.clear()

    /**
     * Replaces every slot; types absent from source end up empty.
     */
    fun loadFrom(source: Map<CosmeticType, String>) {
        slots.clear()
        slots.putAll(source)
    }
}
