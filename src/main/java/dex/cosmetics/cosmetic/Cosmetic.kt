package dex.cosmetics.cosmetic

import net.minecraft.class_2960

/**
 * Abstract base for all cosmetics.
 *
 * Each subclass provides a unique id, a [CosmeticType], a display name, a
 * description, the model and texture identifiers, an optional [iconModelId]
 * and a [modelParent].
 */
abstract class Cosmetic {
    /**
     * Key in the registry; registering another cosmetic with the same id replaces this one, even
     * when its type differs.
     */
    abstract val id: String
    /**
     * Decides which per-type index lists the cosmetic.
     */
    abstract val type: CosmeticType
    abstract val displayName: String
    abstract val description: List<String>

    /** Model id. */
    abstract val modelId: class_2960

    /** Base texture id used by the item model. */
    abstract val textureId: class_2960

    /** Parent model id. */
    abstract val modelParent: class_2960

    /** Optional icon model id; falls back to [modelId]. */
    open val iconModelId: class_2960 get() = modelId
}
