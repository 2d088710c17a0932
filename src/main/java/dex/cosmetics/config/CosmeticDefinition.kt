package dex.cosmetics.config

import com.google.gson.annotations.SerializedName

/**
 * One cosmetic item definition.
 *
 * ---
 * ### `model_parent`
 * The parent model of this cosmetic's model. Defaults to `"minecraft:item/generated"`.
 *
 * ---
 * ### `item_skin.compatible_items`
 * List of Minecraft item IDs that this skin may be applied to. Empty by default.
 */
data class CosmeticDefinition(
    val id: String,
    val type: String,
    @SerializedName("display_name") val displayName: String,
    val description: List<String> = emptyList(),
    val model: String,
    val texture: String,
    @SerializedName("model_parent") val modelParent: String = "minecraft:item/generated",
    val transform: TransformBlock = TransformBlock(),
    @SerializedName("item_skin") val itemSkin: ItemSkinBlock = ItemSkinBlock(),
    @SerializedName("effect") val effect: EffectBlock = EffectBlock(),
) {
    /** Offset and scale applied to the cosmetic's model. */
    data class TransformBlock(
        @SerializedName("offset_x") val offsetX: Float = 0f,
        @SerializedName("offset_y") val offsetY: Float = 0f,
        @SerializedName("offset_z") val offsetZ: Float = 0f,
        @SerializedName("scale_x") val scaleX: Float = 1f,
        @SerializedName("scale_y") val scaleY: Float = 1f,
        @SerializedName("scale_z") val scaleZ: Float = 1f
    )

    /** Items this cosmetic can be applied to as a skin. */
    data class ItemSkinBlock(
        @SerializedName("compatible_items") val compatibleItems: List<String> = emptyList()
    )

    /**
     * Declarative effect block.
     *
     * [kind] selects which of the nested blocks applies; it defaults to `"particle"`.
     */
    data class EffectBlock(
        val kind: String = "particle",
        val particle: ParticleBlock = ParticleBlock(),
        val glow: GlowBlock = GlowBlock(),
        val snowstorm: SnowstormBlock = SnowstormBlock(),
    )

    /**
     * Snowstorm effect settings.
     *
     * @param particleId Namespaced particle identifier.
     * @param intervalTicks How often (in ticks) particles are spawned.
     * @param broadcastRadius Radius (blocks) within which viewers receive particles.
     * @param offsetX/Y/Z Offset for every spawned particle.
     */
    data class SnowstormBlock(
        @SerializedName("particle_id") val particleId: String = "",
        @SerializedName("interval_ticks") val intervalTicks: Int = 20,
        @SerializedName("broadcast_radius") val broadcastRadius: Double = 32.0,
        @SerializedName("offset_x") val offsetX: Double = 0.0,
        @SerializedName("offset_y") val offsetY: Double = 1.0,
        @SerializedName("offset_z") val offsetZ: Double = 0.0,
    )

    /** Glow color, `"white"` by default. */
    data class GlowBlock(
        val color: String = "white",
    )

    /**
     * Particle effect block for cosmetics that emit particles around the model.
     *
     * @param intervalTicks How often (in ticks) particles are spawned.
     * @param style Preset style name, or empty for none.
     * @param particleType Namespaced particle identifier (e.g. "minecraft:end_rod"). Default: end_rod.
     * @param color Hex color string "#RRGGBB".
     * @param count Number of particles per spawn.
     * @param radius Spawn radius around the model center (blocks).
     * @param offsetX/Y/Z Offset for every spawned particle.
     */
    data class ParticleBlock(
        @SerializedName("interval_ticks") val intervalTicks: Int = 4,
        val style: String = "",
        @SerializedName("particle_type") val particleType: String = "minecraft:end_rod",
        val color: String = "#FF0000",
        val count: Int = 8,
        val radius: Float = 0.6f,
        @SerializedName("offset_x") val offsetX: Float = 0f,
        @SerializedName("offset_y") val offsetY: Float = 0.5f,
        @SerializedName("offset_z") val offsetZ: Float = 0f,
        val command: String = "",
        val commands: List<String> = emptyList()
    )
}
