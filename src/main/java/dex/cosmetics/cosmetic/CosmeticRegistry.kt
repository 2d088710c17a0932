/*
 * Holds cosmetics in two concurrent maps, by id and grouped by type; register keeps both in step,
 * and registering an existing id replaces it.
 */
package dex.cosmetics.cosmetic

import dex.cosmetics.DexCosmetics
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory registry of all cosmetic definitions, indexed by id and by type.
 */
class CosmeticRegistry {
    private val byId = ConcurrentHashMap<String, Cosmetic>()
    private val byType = ConcurrentHashMap<CosmeticType, MutableMap<String, Cosmetic>>()

    fun register(cosmetic: Cosmetic) {
        val prior = byId.put(cosmetic.id, cosmetic)
        // If a replaced id changes type, it is removed from its old group so ofType doesn't still
        // list it.
        if (prior != null && prior.type != cosmetic.type) {
            byType[prior.type]?.remove(prior.id)
        }
        byType.computeIfAbsent(cosmetic.type) { ConcurrentHashMap() }[cosmetic.id] = cosmetic
        DexCosmetics.LOGGER.debug("Registered {} cosmetic '{}'", cosmetic.type, cosmetic.id)
    }

    fun unregisterAll() { byId.clear(); byType.clear() }

    fun get(id: String): Cosmetic? = byId[id]
    fun all(): Collection<Cosmetic> = byId.values
    /**
     * Unknown types yield an empty list.
     */
    fun ofType(type: CosmeticType): Collection<Cosmetic> = byType[type]?.values ?: emptyList()
    fun size(): Int = byId.size
}
