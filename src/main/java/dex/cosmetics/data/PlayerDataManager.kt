package dex.cosmetics.data

import dex.cosmetics.DexCosmetics
import dex.cosmetics.cosmetic.CosmeticRegistry
import dex.cosmetics.cosmetic.CosmeticType
import net.minecraft.class_3222
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Owns the in-memory cosmetic state for players and mediates all reads/writes to it.
 *
 * Design:
 *  - State is held in a [ConcurrentHashMap] keyed by UUID so it can be read without locking.
 *  - Storage writes happen on a single dedicated background thread. Loading from storage
 *    ([loadSync]) runs on that thread too, after the queued writes, and the caller waits for it.
 *  - Mutations update the cache first and then persist asynchronously — the in-memory object is
 *    the source of truth at runtime, the DB is for durability.
 *
 * A player's cached data is `null` until [onJoin] or [getOrLoad] populates it.
 */
class PlayerDataManager(
    private val storage: PlayerDataStorage,
    private val registry: CosmeticRegistry,
) {
    private val cache = ConcurrentHashMap<UUID, PlayerCosmeticData>()
    /**
     * One thread runs tasks in submission order, so a player's writes apply in the order made and
     * a load queued after them sees them.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "DexCosmetics-DB-IO").apply { isDaemon = true } }

    fun get(uuid: UUID): PlayerCosmeticData? = cache[uuid]

    /** Returns cached data, loading it from storage ([loadSync]) if missing. */
    fun getOrLoad(uuid: UUID): PlayerCosmeticData = cache.computeIfAbsent(uuid) { loadSync(it) }

    fun onJoin(player: class_3222) {
        // Replaces any cached entry with a fresh load taken after all writes queued so far.
        cache[player.method_5667()] = loadSync(player.method_5667())
    }

    fun onQuit(player: class_3222) {
        // Nothing is written here; each change was queued when it was made.
        cache.remove(player.method_5667())
    }

    /** Grants a cosmetic, updating the cache immediately and the DB on the IO thread. */
    fun grant(uuid: UUID, cosmeticId: String): Boolean {
        // Unknown ids are refused before any load or storage work.
        if (registry.get(cosmeticId) == null) {
            DexCosmetics.LOGGER.warn("Refusing to grant unknown cosmetic '$cosmeticId' to $uuid")
            return false
        }
        val data = getOrLoad(uuid)
        val added = data.grant(cosmeticId)
        // A duplicate grant queues no write.
        if (added) io.submit { storage.grant(uuid, cosmeticId) }
        return added
    }

    fun revoke(uuid: UUID, cosmeticId: String): Boolean {
        // No registry check, so ids that are no longer registered can still be revoked.
        val data = getOrLoad(uuid)
        val removed = data.revoke(cosmeticId)
        if (removed) io.submit { storage.revoke(uuid, cosmeticId) }
        return removed
    }

    /**
     * Equips a cosmetic into a slot, or clears the slot when [cosmeticId] is null. No auto-grant
     * semantics: the caller is responsible for first calling [grant] if ownership is wanted.
     *
     * Returns false (and changes nothing) if the cosmetic id is unknown, its type doesn't match
     * the target slot, or the player does not own it.
     */
    fun equip(uuid: UUID, type: CosmeticType, cosmeticId: String?): Boolean {
        val data = getOrLoad(uuid)
        if (cosmeticId != null) {
            val cosmetic = registry.get(cosmeticId) ?: return false
            if (cosmetic.type != type) return false
            if (!data.owns(cosmeticId)) return false
        }
        data.equip(type, cosmeticId)
        // Queued even for a null id, so clearing a slot is persisted too.
        io.submit { storage.setEquipped(uuid, type, cosmeticId) }
        return true
    }

    /** Waits up to 5 seconds for queued writes to finish, then closes storage. */
    fun shutdown() {
        io.shutdown()
        // The result is ignored: storage closes after 5 seconds whether or not the queue drained.
        io.awaitTermination(5, TimeUnit.SECONDS)
        storage.close()
    }

    /** Loads [uuid]'s data on the IO thread, after the writes still queued for it, and waits for it. */
    private fun loadSync(uuid: UUID): PlayerCosmeticData = io.submit<PlayerCosmeticData> {
        val data = PlayerCosmeticData(uuid)
        data.loadOwned(storage.loadOwned(uuid))
        data.equipped.loadFrom(storage.loadEquipped(uuid))
        // Freshly loaded state matches storage, so it starts clean.
        data.markClean()
        data
    }.get()
}
