package dex.cosmetics.data

import dex.cosmetics.cosmetic.CosmeticType
import java.util.UUID

/**
 * Persistence for player ownership + equipped state. The manager talks only to this interface so
 * the backing store can be swapped without other code changes.
 *
 * The manager serializes writes onto a single background executor.
 */
interface PlayerDataStorage : AutoCloseable {
    /** Opens the backing store. */
    fun open()

    fun loadOwned(uuid: UUID): Set<String>
    /**
     * Values are non-null, so empty slots are absent from the map.
     */
    fun loadEquipped(uuid: UUID): Map<CosmeticType, String>

    fun grant(uuid: UUID, cosmeticId: String)
    fun revoke(uuid: UUID, cosmeticId: String)
    /**
     * A null cosmeticId clears the slot. The manager calls this from its one IO thread.
     */
    fun setEquipped(uuid: UUID, type: CosmeticType, cosmeticId: String?)

    override fun close()
}
