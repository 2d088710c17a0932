/*
 * Holds one backpack cosmetic's identity, text, model and texture references and a per-axis
 * Vector3f scale, and reports the BACKPACK type to the Cosmetic base.
 */
package dex.cosmetics.cosmetic.types

import dex.cosmetics.cosmetic.Cosmetic
import dex.cosmetics.cosmetic.CosmeticType
import net.minecraft.class_2960
import org.joml.Vector3f

data class BackpackCosmetic(
    override val id: String,
    override val displayName: String,
    override val description: List<String>,
    override val modelId: class_2960,
    override val textureId: class_2960,
    override val modelParent: class_2960,

    val scale: Vector3f
): Cosmetic() {
    /**
     * The type is fixed here rather than passed in, so copy() cannot change it.
     */
    override val type = CosmeticType.BACKPACK
}
