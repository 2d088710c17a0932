package dex.cosmetics.cosmetic.types

import dex.cosmetics.cosmetic.Cosmetic
import dex.cosmetics.cosmetic.CosmeticType
import net.minecraft.class_1792
import net.minecraft.class_1799
import net.minecraft.class_2960
import net.minecraft.class_6862
import net.minecraft.class_7923
import net.minecraft.class_7924

/**
 * Applies to any item stack whose item matches one of [compatibleItemIds]
 * or whose item is in any of [compatibleTags].
 */
data class ItemSkinCosmetic(
    override val id: String,
    override val displayName: String,
    override val description: List<String>,
    override val modelId: class_2960,
    override val textureId: class_2960,
    override val modelParent: class_2960,
    val compatibleItemIds: Set<class_2960>,
    val compatibleTags: Set<class_6862<class_1792>>,
) : Cosmetic() {
    override val type = CosmeticType.ITEM_SKIN

    /** True if [stack] is non-empty and is an item this cosmetic re-skins. */
    fun matches(stack: class_1799): Boolean {
        if (stack.method_7960()) return false
        val id = class_7923.field_41178.method_10221(stack.method_7909())
        // The exact id is checked first, so listed items match without any tag lookup.
        if (id in compatibleItemIds) return true
        val entry = class_7923.field_41178.method_47983(stack.method_7909())
        // One matching tag is enough; an empty tag set gives false here.
        return compatibleTags.any(entry::method_40220)
    }

    companion object {
        /**
         * Parses raw compatible-item strings. Entries prefixed with `#` are
         * interpreted as item tag references; all others as concrete item ids.
         * Unparseable entries are skipped.
         */
        fun parseCompatible(raw: List<String>): Pair<Set<class_2960>, Set<class_6862<class_1792>>> {
            val ids = mutableSetOf<class_2960>()
            val tags = mutableSetOf<class_6862<class_1792>>()
            for (entry in raw) {
                if (entry.startsWith("#")) {
                    // Only the leading # is removed before parsing, so "#a:b" is read as the tag
                    // id "a:b". An unparseable rest skips the entry.
                    val tagId = class_2960.method_12829(entry.substring(1)) ?: continue
                    tags += class_6862.method_40092(class_7924.field_41197, tagId)
                } else {
                    // An unparseable id is dropped; repeats collapse because both results are
                    // sets.
                    class_2960.method_12829(entry)?.let(ids::add)
                }
            }
            return ids to tags
        }
    }
}
