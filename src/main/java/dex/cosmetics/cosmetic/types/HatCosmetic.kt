/*
 * Holds one hat cosmetic's data: the shared cosmetic fields plus offset and scale vectors, with
 * its type fixed to HAT.
 */
package dex.cosmetics.cosmetic.types

import dex.cosmetics.cosmetic.Cosmetic
import dex.cosmetics.cosmetic.CosmeticType
import net.minecraft.class_2960
import org.joml.Vector3f

/**
 * @property offset Translation offset.
 * @property scale Per-axis scale.
 */
data class HatCosmetic(
    override val id: String,
    override val displayName: String,
    override val description: List<String>,
    override val modelId: class_2960,
    override val textureId: class_2960,
    override val modelParent: class_2960,
    val offset: Vector3f,
    val scale: Vector3f,
) : Cosmetic() {
    /**
     * Declared in the body, so the data-class equals and copy ignore it.
     */
    override val type = CosmeticType.HAT
}
