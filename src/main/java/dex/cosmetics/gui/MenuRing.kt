package dex.cosmetics.gui

import dex.cosmetics.DexCosmetics
import dex.cosmetics.cosmetic.CosmeticType

/**
 * The menu's category ring: the ordered, *enabled* subset of [CosmeticType]s
 * the player steps through, plus where it opens ([defaultFocus]).
 */
class MenuRing private constructor(
    val categories: List<CosmeticType>,
    val defaultFocus: Int,
) {
    val size: Int get() = categories.size

    /**
     * Any Int is accepted: the index is wrapped before lookup.
     */
    operator fun get(index: Int): CosmeticType = categories[wrap(index)]

    fun indexOf(type: CosmeticType): Int = categories.indexOf(type)

    /**
     * The double modulo keeps negatives in range: with size 5, wrap(-1) = ((-1 % 5) + 5) % 5 = 4.
     * fromConfig never builds an empty ring, so size is never zero there.
     */
    private fun wrap(i: Int): Int = ((i % size) + size) % size

    // Ring arithmetic: the neighbours of index i, wrapping around.
    fun left(i: Int): CosmeticType = get(i - 1)
    fun right(i: Int): CosmeticType = get(i + 1)
    fun twoLeft(i: Int): CosmeticType = get(i - 2)
    fun twoRight(i: Int): CosmeticType = get(i + 2)

    /** The focus index after cycling the ring right (reveals the left neighbour). */
    fun afterCycleRight(i: Int): Int = wrap(i - 1)

    /** The focus index after cycling the ring left (reveals the right neighbour). */
    fun afterCycleLeft(i: Int): Int = wrap(i + 1)

    companion object {
        /** Builds the enabled ring from config, in the config's order; falls back to all types if none are enabled. */
        fun fromConfig(): MenuRing {
            val cfg = DexCosmetics.config
            // Keeps keys whose value is true, in the map's iteration order.
            val categories = cfg.menuCategories.filterValues { it }.keys
                .mapNotNull { key ->
                    CosmeticType.fromConfigKey(key).also {
                        // Unknown keys are logged and dropped. The fallback applies only when no
                        // known key remains.
                        if (it == null) DexCosmetics.LOGGER.warn("Unknown menu_categories key '{}' — skipping", key)
                    }
                }
                .ifEmpty {
                    DexCosmetics.LOGGER.warn("No menu categories enabled — falling back to all types")
                    CosmeticType.entries.toList()
                }
            val focusType = CosmeticType.fromConfigKey(cfg.menuFocus)
            // A focus key that is unknown or not enabled falls back to index 0.
            val focus = categories.indexOf(focusType).takeIf { it >= 0 } ?: 0
            return MenuRing(categories, focus)
        }
    }
}
