package dex.cosmetics.polymer

import dex.cosmetics.DexCosmetics
import dex.cosmetics.cosmetic.Cosmetic
import dex.cosmetics.cosmetic.CosmeticRegistry
import dex.cosmetics.cosmetic.types.ItemSkinCosmetic
import dex.cosmetics.util.Texts
import eu.pb4.polymer.resourcepack.api.PolymerModelData
import eu.pb4.polymer.resourcepack.api.PolymerResourcePackUtils
import eu.pb4.polymer.resourcepack.api.ResourcePackCreator
import net.minecraft.class_1792
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_2960
import net.minecraft.class_7923
import net.minecraft.class_9280
import net.minecraft.class_9334
import java.util.concurrent.ConcurrentHashMap

/**
 * Registers one Polymer item model per cosmetic. All cosmetics use a shared carrier
 * item (leather) for their base model.
 *
 * For ItemSkin cosmetics, we also register variants keyed by the held item id so that
 * switching items under an applied skin works without extra lookups at runtime.
 */
object CosmeticItems {

    /** All cosmetics share this carrier item. */
    private val CARRIER_ITEM: class_1792 = class_1802.field_8745

    /** Cosmetic id -> base CMD we allocated (on the carrier item). Used for icons. */
    private val baseModelByCosmeticId = ConcurrentHashMap<String, PolymerModelData>()

    /** (cosmeticId, itemId) -> CMD on the given real item. Used for skin applications. */
    private val skinModelByPair = ConcurrentHashMap<SkinKey, PolymerModelData>()

    /** For each cosmetic.id, which item ids were registered for it. */
    private val cosmeticIdToSkinItems = ConcurrentHashMap<String, MutableSet<class_2960>>()

    /** CMD counter per item, so two cosmetics on the same item never collide. */
    private val nextCmdByItem = ConcurrentHashMap<class_1792, Int>()

    /** Reflected accessor for PolymerResourcePackUtils.INSTANCE, which is not public. */
    private val polymerCreator: ResourcePackCreator by lazy {
        // Read on the first allocate. If the field is absent, getDeclaredField throws from there.
        val f = PolymerResourcePackUtils::class.java.getDeclaredField("INSTANCE")
        f.isAccessible = true
        f.get(null) as ResourcePackCreator
    }

    fun registerAll(registry: CosmeticRegistry) {
        // Clearing first makes registerAll re-runnable. Counters restart at the configured start,
        // so the same registry order yields the same CMDs.
        baseModelByCosmeticId.clear()
        skinModelByPair.clear()
        cosmeticIdToSkinItems.clear()
        nextCmdByItem.clear()
        for (c in registry.all()) {
            registerBase(c)
            if (c is ItemSkinCosmetic) registerSkinVariants(c)
        }
        DexCosmetics.LOGGER.info(
            "Registered Polymer models for {} cosmetics ({} skin variants) starting at CMD {}",
            baseModelByCosmeticId.size,
            skinModelByPair.size,
            DexCosmetics.config.customModelDataStart.coerceAtLeast(1),
        )
    }

    /** Key for a skin variant: the cosmetic id plus the real item it is applied to. */
    private data class SkinKey(val cosmeticId: String, val itemId: class_2960)

    private fun registerBase(cosmetic: Cosmetic) {
        /**
         * Every cosmetic, skins included, takes one CMD on the carrier.
         */
        baseModelByCosmeticId[cosmetic.id] = allocate(CARRIER_ITEM, cosmetic.modelId)
    }

    private fun registerSkinVariants(skin: ItemSkinCosmetic) {
        // The set is per cosmetic, so an item named explicitly and also matched by a tag gets one
        // variant.
        val seenItems = cosmeticIdToSkinItems.computeIfAbsent(skin.id) { mutableSetOf() }
        // Explicit item ids.
        for (itemId in skin.compatibleItemIds) registerSkinFor(skin, itemId, seenItems)
        // Tag-expanded ids.
        for (tag in skin.compatibleTags) {
            // The whole item registry is scanned once per tag, so the cost is tags × items.
            for (item in class_7923.field_41178) {
                if (class_7923.field_41178.method_47983(item).method_40220(tag)) {
                    val id = class_7923.field_41178.method_10221(item)
                    registerSkinFor(skin, id, seenItems)
                }
            }
        }
    }

    private fun registerSkinFor(skin: ItemSkinCosmetic, itemId: class_2960, seen: MutableSet<class_2960>) {
        // Duplicates return before allocating, so no CMD number is skipped. Unknown ids are marked
        // seen too, so each warns once.
        if (!seen.add(itemId)) return
        val item = class_7923.field_41178.method_10223(itemId)
        // An unknown id resolves to the registry default (field_8162) rather than null.
        if (item == class_1802.field_8162) {
            DexCosmetics.LOGGER.warn("Skin '{}' references unknown item '{}'", skin.id, itemId)
            return
        }
        skinModelByPair[SkinKey(skin.id, itemId)] = allocate(item, skin.modelId)
    }

    internal fun allocate(item: class_1792, modelId: class_2960): PolymerModelData {
        val cmd = nextCmdFor(item)
        return polymerCreator.forceDefineModel(item, cmd, modelId, false)
    }

    private fun nextCmdFor(item: class_1792): Int {
        // Values below 1 are clamped. For example, a start of 0 gives 1, 2, 3…
        val start = DexCosmetics.config.customModelDataStart.coerceAtLeast(1)
        // Counters are per item. With start 1000 and three cosmetics, the carrier gets 1000–1002,
        // and the first skin on another item still gets 1000.
        val next = nextCmdByItem.getOrDefault(item, start)
        nextCmdByItem[item] = next + 1
        return next
    }

    /**
     * A safe item stack to show in menu GUIs for a given cosmetic.
     * Uses the cosmetic's own assigned CMD so the client-side model renders correctly,
     * but labels it with the cosmetic's name (no lore).
     *
     * - For ItemSkin cosmetics, we point the icon at the CMD allocated to the skin's
     *   variant on the carrier item, if there is one.
     */
    fun iconStack(cosmetic: Cosmetic): class_1799 {
        val stack = class_1799(CARRIER_ITEM)

        val modelData = baseModelByCosmeticId[cosmetic.id]
        val cmd: Int? = when (cosmetic) {
            is ItemSkinCosmetic -> {
                // Prefer the variant on the carrier item itself; fall back to the base
                // model if the skin doesn't cover the carrier.
                val carrierId = class_7923.field_41178.method_10221(CARRIER_ITEM)
                // Matches only if the skin lists or tags the carrier item itself.
                skinModelByPair[SkinKey(cosmetic.id, carrierId)]?.value()
                    ?: modelData?.value()
            }
            else -> modelData?.value()
        }
        // Without a registered model (unknown id, or before registerAll), the icon is the plain
        // carrier.
        if (cmd != null) stack.method_57379(class_9334.field_49637, class_9280(cmd))

        stack.method_57379(class_9334.field_49631, Texts.mm(cosmetic.displayName))
        return stack
    }

    /** Resolve the CMD for a specific (skinId, heldItem), or null if not registered. */
    fun skinCmdFor(cosmeticId: String, heldItem: class_1792): Int? {
        val id = class_7923.field_41178.method_10221(heldItem)
        // Null for held items the skin does not cover.
        return skinModelByPair[SkinKey(cosmeticId, id)]?.value()
    }
}
