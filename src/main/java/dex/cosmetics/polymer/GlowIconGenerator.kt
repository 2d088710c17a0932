package dex.cosmetics.polymer

import dex.cosmetics.DexCosmetics
import dex.cosmetics.cosmetic.CosmeticRegistry
import dex.cosmetics.cosmetic.types.EffectCosmetic
import eu.pb4.polymer.resourcepack.api.ResourcePackBuilder
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * Dynamic icon for every Glow cosmetic.
 *
 * At resource-pack-build time, loads `/assets/dex_cosmetics/textures/item/glow_icon/glow_icon.png`
 * (grayscale source) and tints it with each Glow cosmetic's color.
 * Writes a new PNG per cosmetic to `assets/<cosmetic-texture-namespace>/textures/<path>.png`.
 *
 * The source PNG must exist in resources at build time. If it doesn't, we log a warning
 * and skip emitting any glow icon textures.
 */
object GlowIconGenerator {

    /** Path of the grayscale base artwork inside this mod's own classloader resources. */
    private const val BASE_PNG = "/assets/dex_cosmetics/textures/item/glow_icon/glow_icon.png"

    /** Paired animation metadata. Optional — if missing we emit no .mcmeta. */
    private const val BASE_MCMETA = "/assets/dex_cosmetics/textures/item/glow_icon/glow_icon.png.mcmeta"

    fun writeAll(builder: ResourcePackBuilder, registry: CosmeticRegistry) {
        // use closes the stream. A null stream means the resource is absent.
        val baseBytes = GlowIconGenerator::class.java.getResourceAsStream(BASE_PNG)?.use { it.readAllBytes() }
        if (baseBytes == null) {
            DexCosmetics.LOGGER.warn(
                "glow_icon base PNG missing at $BASE_PNG — no tinted glow icons will be generated",
            )
            return
        }
        val baseMcmeta = GlowIconGenerator::class.java.getResourceAsStream(BASE_MCMETA)?.use { it.readAllBytes() }
        val source = ImageIO.read(ByteArrayInputStream(baseBytes))

        for (cosmetic in registry.all()) {
            if (cosmetic !is EffectCosmetic) continue
            // Other effect kinds get no generated icon.
            val glow = cosmetic.effect as? EffectCosmetic.Effect.Glow ?: continue

            // Throws if ImageIO could not decode the base PNG. This is reached only when at least
            // one Glow cosmetic exists.
            val tinted = tintGrayscale(source!!, glow.colorRgb)
            val pngBytes = ByteArrayOutputStream().use { out ->
                ImageIO.write(tinted, "png", out)
                out.toByteArray()
            }

            // Following the namespace/path layout, texture id dex_cosmetics:item/glow_red becomes
            // assets/dex_cosmetics/textures/item/glow_red.png.
            val resourcePath = "assets/${cosmetic.textureId.method_12836()}" +
                "/textures/${cosmetic.textureId.method_12832()}.png"
            builder.addData(resourcePath, pngBytes)
            // The same mcmeta bytes go to every cosmetic, so all tinted icons share the base
            // animation.
            if (baseMcmeta != null) {
                // Copy the animation metadata alongside the tinted texture.
                builder.addData("$resourcePath.mcmeta", baseMcmeta)
            }
        }
    }

    /**
     * Convert a grayscale PNG to `tintRgb`, preserving alpha.
     * Each output pixel = (gray * tintR / 255, gray * tintG / 255, gray * tintB / 255, a_src),
     * where gray is the source's red channel.
     */
    private fun tintGrayscale(source: BufferedImage, tintRgb: Int): BufferedImage {
        // For example, 0xFF8000 gives R 255, G 128, B 0. Bits above 23 are ignored.
        val tintR = (tintRgb shr 16) and 0xFF
        val tintG = (tintRgb shr 8) and 0xFF
        val tintB = tintRgb and 0xFF

        // Output is always ARGB whatever the source type, so source alpha survives.
        val out = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until source.height) {
            for (x in 0 until source.width) {
                val srcArgb = source.getRGB(x, y)
                // ushr keeps the alpha shift non-negative for opaque pixels.
                val a = (srcArgb ushr 24) and 0xFF
                // Source is grayscale — use the red channel as intensity (luminance).
                val intensity = (srcArgb shr 16) and 0xFF
                // Integer division truncates. Intensity 200 with tint 128 gives 200*128/255 = 100.
                // The maximum 255*255 fits easily in an Int.
                val r = (intensity * tintR) / 255
                val g = (intensity * tintG) / 255
                val b = (intensity * tintB) / 255
                out.setRGB(x, y, (a shl 24) or (r shl 16) or (g shl 8) or b)
            }
        }
        return out
    }
}
