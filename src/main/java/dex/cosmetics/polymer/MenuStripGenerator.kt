package dex.cosmetics.polymer

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import dex.cosmetics.DexCosmetics
import dex.cosmetics.config.ConfigLoader
import dex.cosmetics.cosmetic.CosmeticType
import dex.cosmetics.gui.MenuGlyphs
import dex.cosmetics.gui.MenuRing
import eu.pb4.polymer.resourcepack.api.ResourcePackBuilder
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO

/**
 * Authors the carousel-menu bitmap *fonts* and their textures so MenuGlyphs can draw the whole
 * composed GUI by rendering glyphs. Per category it writes:
 *
 *  - `rest_<dir>`        — a fully-composited 256x256 resting menu (drawn verbatim).
 *  - `cycleright_<dir>`  — an 8-frame strip of the rightward cycle animation.
 *  - `cycleleft_<dir>`   — an 8-frame strip of the same animation, mirrored.
 *
 * Every frame composites the background, the card faces in the live ring order, the optional
 * arrow layer and the frame. Background, frame and card faces are read from the GUI config
 * directory with the bundled resources as a fallback; the animation template layers are only
 * loaded from bundled resources.
 */
object MenuStripGenerator {
    /** Width and height of one menu frame, in pixels. */
    private const val FRAME_SIZE = 256
    /**
     * Shared with MenuGlyphs so each strip has as many rows as there are frame characters.
     */
    private const val FRAMES = MenuGlyphs.FRAMES

    /** Ascent (px from a line's top to its baseline) of the carousel menu fonts. */
    private const val MENU_ASCENT = 13

    /** Rows or columns with more opaque pixels than this are ignored when measuring a card box. */
    private const val ARTIFACT_SPAN = 150

    private const val TEMPLATE_RES = "/assets/dex_cosmetics/textures/gui/template"
    private const val CARD_RES = "/assets/dex_cosmetics/textures/gui/cards"
    private const val PACK_MENU_DIR = "assets/dex_cosmetics/textures/gui/menu"
    private const val FONT_PATH = "assets/dex_cosmetics/font/menu.json"

    fun writeAll(builder: ResourcePackBuilder) {
        try {
            val layers = loadLayers() ?: run {
                DexCosmetics.LOGGER.warn("Menu template layers missing — carousel menu not generated")
                return
            }
            val ring = MenuRing.fromConfig()
            val glyphs = MenuGlyphs(ring)
            val faces = ring.categories.associateWith { loadFace(it) }
            // A null face makes drawCard return early, so only that card is left out.
            faces.filterValues { it == null }.keys.forEach {
                DexCosmetics.LOGGER.warn("Menu card face missing for category {} — its card will be blank", it)
            }
            val compositor = Compositor(layers, ring, faces)

            val providers = JsonArray()
            providers.add(spaceProvider())
            for ((i, cat) in ring.categories.withIndex()) {
                val restName = "rest_${cat.dirName}"
                writePng(builder, restName, compositor.restFrame(i))
                providers.add(bitmapProvider(restName, listOf(glyphs.rest(i))))

                val rName = "cycleright_${cat.dirName}"
                writePng(builder, rName, compositor.strip(i, Dir.RIGHT))
                providers.add(bitmapProvider(rName, glyphs.cycleRightFrames(i)))

                val lName = "cycleleft_${cat.dirName}"
                writePng(builder, lName, compositor.strip(i, Dir.LEFT))
                providers.add(bitmapProvider(lName, glyphs.cycleLeftFrames(i)))
            }

            val font = JsonObject()
            font.add("providers", providers)
            // The font file is added only after every texture, so an exception before this point
            // adds no font.
            builder.addData(FONT_PATH, font.toString().toByteArray(Charsets.UTF_8))
            DexCosmetics.LOGGER.info("Generated carousel menu for {} categories", ring.size)
        } catch (t: Throwable) {
            DexCosmetics.LOGGER.error("Carousel menu generation failed; pack built without it", t)
        }
    }

    /** Direction the focus card cycles. */
    private enum class Dir { RIGHT, LEFT }

    // --------------------------------------------------------------- layers + compositing

    private class Layers(
        val background: BufferedImage,
        val frame: BufferedImage,
        val arrows: BufferedImage?,
        val topStatic: BufferedImage,
        val leftStatic: BufferedImage,
        val rightStatic: BufferedImage,
        val top1: BufferedImage,
        val top2: BufferedImage,
        val left1: BufferedImage,
        val left2: BufferedImage,
        val right: BufferedImage,
        val wayleft: BufferedImage,
    )

    /** Bounding box of a card's opaque area in a template layer at one animation frame. */
    private data class Box(val minX: Int, val minY: Int, val maxX: Int, val maxY: Int, val empty: Boolean)

    private class Compositor(val layers: Layers, val ring: MenuRing, val faces: Map<CosmeticType, BufferedImage?>) {

        fun restFrame(focus: Int): BufferedImage {
            val img = BufferedImage(FRAME_SIZE, FRAME_SIZE, BufferedImage.TYPE_INT_ARGB)
            val g = img.createGraphics()
            g.drawImage(layers.background, 0, 0, null)
            // Neighbours are drawn before the focus card so the focus card overlaps them.
            drawCard(g, layers.rightStatic, 0, face(ring.right(focus)), anchorRight = false, mirror = false)
            drawCard(g, layers.leftStatic, 0, face(ring.left(focus)), anchorRight = false, mirror = false)
            drawCard(g, layers.topStatic, 0, face(ring.get(focus)), anchorRight = false, mirror = false)
            g.drawImage(layers.frame, 0, 0, null)
            g.dispose()
            return img
        }

        fun strip(focus: Int, dir: Dir): BufferedImage {
            val strip = BufferedImage(FRAME_SIZE, FRAME_SIZE * FRAMES, BufferedImage.TYPE_INT_ARGB)
            val g = strip.createGraphics()
            // Frames are stacked vertically, one FRAME_SIZE row each. The bitmap provider's height
            // and per-row chars rely on this.
            for (f in 0 until FRAMES) g.drawImage(frame(focus, dir, f), 0, f * FRAME_SIZE, null)
            g.dispose()
            return strip
        }

        /**
         * One animation frame [f] of [dir]. [Dir.LEFT] reuses the rightward template layers,
         * mirrored about the frame's right edge, with the left and right neighbours swapped.
         */
        fun frame(focus: Int, dir: Dir, f: Int): BufferedImage {
            val img = BufferedImage(FRAME_SIZE, FRAME_SIZE, BufferedImage.TYPE_INT_ARGB)
            val g = img.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR)
            g.drawImage(layers.background, 0, 0, null)

            val mir = dir == Dir.LEFT

            val top = face(ring.get(focus))
            // Mirroring swaps the neighbours, so the left-hand card slot shows the right
            // neighbour.
            val leftFace = face(if (mir) ring.right(focus) else ring.left(focus))
            val rightFace = face(if (mir) ring.left(focus) else ring.right(focus))
            val wayFace = face(if (mir) ring.twoRight(focus) else ring.twoLeft(focus))

            // Cards are drawn back to front. The far card goes first, so nearer cards cover it.
            drawCard(g, layers.wayleft, f, wayFace, anchorRight = true, mirror = mir)
            drawCard(g, layers.right, f, rightFace, anchorRight = false, mirror = mir)
            // The first half uses the *1 layers, the second half the *2 layers, with top and left swapping draw order.
            if (f < 4) {
                drawCard(g, layers.left1, f, leftFace, anchorRight = false, mirror = mir)
                drawCard(g, layers.top1, f, top, anchorRight = false, mirror = mir)
            } else {
                // The *2 layers are strips indexed from 0, so frames 4..7 map to their rows 0..3.
                // This split assumes FRAMES is 8.
                drawCard(g, layers.top2, f - 4, top, anchorRight = false, mirror = mir)
                drawCard(g, layers.left2, f - 4, leftFace, anchorRight = false, mirror = mir)
            }

            val arrows = layers.arrows
            if (arrows != null) {
                val rows = arrows.height / FRAME_SIZE
                // An arrow image shorter than one frame gives 0 rows and is skipped.
                if (rows > 0) {
                    // An arrow strip with fewer rows than FRAMES loops. With 2 rows, frames
                    // alternate between rows 0 and 1.
                    val frameIndex = f % rows
                    g.drawImage(arrows.getSubimage(0, frameIndex * FRAME_SIZE, FRAME_SIZE, FRAME_SIZE), 0, 0, null)
                }
            }
            g.drawImage(layers.frame, 0, 0, null)
            g.dispose()
            return img
        }

        private fun face(type: CosmeticType): BufferedImage? = faces[type]

        /**
         * Draws [face] at the top of [layer]'s card box for animation [frame], clipped to the box's
         * columns. The face is aligned to the box's left edge, or its right edge when [anchorRight].
         * [mirror] reflects the box about [reflect] and flips the alignment.
         */
        private fun drawCard(
            g: Graphics2D,
            layer: BufferedImage,
            frame: Int,
            face: BufferedImage?,
            anchorRight: Boolean,
            mirror: Boolean,
        ) {
            if (face == null) return
            val box = box(layer, frame)
            if (box.empty) return
            var minX = box.minX
            var maxX = box.maxX
            var faceRight = anchorRight
            if (mirror) {
                // Mirroring reflects the box about the frame layer's rightmost opaque column. With
                // reflect = 255, a box spanning 10..70 becomes 185..245.
                minX = reflect - box.maxX
                maxX = reflect - box.minX
                faceRight = !anchorRight
            }
            // Right anchoring puts the face's last column on maxX. With maxX = 200 and a face 64
            // wide, faceX = 137, so the face covers 137..200.
            val faceX = if (faceRight) maxX - (face.width - 1) else minX
            // Only the columns are clipped. The face keeps its full height below box.minY.
            g.clip = Rectangle(minX, 0, maxX - minX + 1, FRAME_SIZE)
            g.drawImage(face, faceX, box.minY, null)
            // Resets the clip so later layers on the same Graphics are not cut to this card.
            g.clip = null
        }

        /**
         * Must stay declared above reflect. Property initializers run in order, and reflect calls
         * box(), which reads this map.
         */
        private val bboxCache = HashMap<Long, Box>()

        /** Mirror axis: the rightmost opaque column of the frame layer. */
        private val reflect = box(layers.frame, 0).maxX

        /**
         * Opaque bbox of [frame] in [layer]; rows and columns with more than [ARTIFACT_SPAN]
         * non-transparent pixels are excluded independently.
         */
        private fun box(layer: BufferedImage, frame: Int): Box {
            // Cache key: the layer's identity hash in the high bits and the frame in the low 8
            // bits. Keys stay distinct per layer only while frame is below 256, and they follow
            // object identity, not image content.
            val key = (System.identityHashCode(layer).toLong() shl 8) or frame.toLong()
            bboxCache[key]?.let { return it }
            // The layer must be at least (frame + 1) * FRAME_SIZE pixels tall, or getRGB throws.
            // The throw ends generation through the catch in writeAll.
            val px = layer.getRGB(0, frame * FRAME_SIZE, FRAME_SIZE, FRAME_SIZE, null, 0, FRAME_SIZE)
            val rowCount = IntArray(FRAME_SIZE)
            val colCount = IntArray(FRAME_SIZE)
            for (y in 0 until FRAME_SIZE) {
                for (x in 0 until FRAME_SIZE) {
                    // Only pixels with alpha above 16 count as opaque, so faint edge pixels do not
                    // widen the box.
                    if ((px[y * FRAME_SIZE + x] ushr 24 and 0xFF) > 16) {
                        rowCount[y]++
                        colCount[x]++
                    }
                }
            }
            var minX = Int.MAX_VALUE
            var minY = Int.MAX_VALUE
            var maxX = -1
            var maxY = -1
            for (y in 0 until FRAME_SIZE) {
                // A row with more than ARTIFACT_SPAN opaque pixels is skipped whole. Columns are
                // filtered the same way on the next check, independently of rows.
                if (rowCount[y] > ARTIFACT_SPAN) continue
                for (x in 0 until FRAME_SIZE) {
                    if (colCount[x] <= ARTIFACT_SPAN && (px[y * FRAME_SIZE + x] ushr 24 and 0xFF) > 16) {
                        if (x < minX) minX = x
                        if (x > maxX) maxX = x
                        if (y < minY) minY = y
                        if (y > maxY) maxY = y
                    }
                }
            }
            // maxX stays -1 only when no pixel survived both filters. drawCard then draws nothing
            // for this frame.
            val b = if (maxX < 0) Box(0, 0, 0, 0, true) else Box(minX, minY, maxX, maxY, false)
            bboxCache[key] = b
            return b
        }
    }

    // --------------------------------------------------------------- assets

    private fun loadLayers(): Layers? {
        // Each `?: return null` exits loadLayers itself. Any missing required layer therefore
        // skips the whole menu.
        return Layers(
            background = loadEditable("background.png", "$CARD_RES/background.png") ?: return null,
            frame = loadEditable("frame.png", "$CARD_RES/frame.png") ?: return null,
            arrows = javaClass.getResourceAsStream("$TEMPLATE_RES/arrows.png")?.use { ImageIO.read(it) },
            topStatic = loadResource("$TEMPLATE_RES/top_static.png") ?: return null,
            leftStatic = loadResource("$TEMPLATE_RES/left_static.png") ?: return null,
            rightStatic = loadResource("$TEMPLATE_RES/right_static.png") ?: return null,
            top1 = loadResource("$TEMPLATE_RES/top1.png") ?: return null,
            top2 = loadResource("$TEMPLATE_RES/top2.png") ?: return null,
            left1 = loadResource("$TEMPLATE_RES/left1.png") ?: return null,
            left2 = loadResource("$TEMPLATE_RES/left2.png") ?: return null,
            right = loadResource("$TEMPLATE_RES/right.png") ?: return null,
            wayleft = loadResource("$TEMPLATE_RES/wayleft.png") ?: return null,
        )
    }

    private fun loadFace(type: CosmeticType): BufferedImage? =
        loadEditable("cards/${type.dirName}.png", "$CARD_RES/${type.dirName}.png")

    private fun loadEditable(rel: String, resource: String): BufferedImage? {
        val onDisk: Path = ConfigLoader.guiDir.resolve(rel)
        if (Files.exists(onDisk)) {
            // A file that throws on read, or that ImageIO cannot decode (null), falls back to the
            // bundled copy.
            runCatching { Files.newInputStream(onDisk).use { ImageIO.read(it) } }.getOrNull()
                ?.let { return it }
            DexCosmetics.LOGGER.warn("Failed to read GUI asset {}, falling back to bundled", onDisk)
        }
        return loadResource(resource)
    }

    private fun loadResource(path: String): BufferedImage? {
        val img = javaClass.getResourceAsStream(path)?.use { ImageIO.read(it) }
        if (img == null) DexCosmetics.LOGGER.warn("Bundled menu asset missing: {}", path)
        return img
    }

    // --------------------------------------------------------------- pack assembly

    private fun writePng(builder: ResourcePackBuilder, name: String, img: BufferedImage) {
        val bytes = ByteArrayOutputStream().use { ImageIO.write(img, "png", it); it.toByteArray() }
        builder.addData("$PACK_MENU_DIR/$name.png", bytes)
    }

    private fun bitmapProvider(name: String, chars: List<String>): JsonObject {
        val p = JsonObject()
        p.addProperty("type", "bitmap")
        p.addProperty("file", "dex_cosmetics:gui/menu/$name.png")
        p.addProperty("ascent", MENU_ASCENT)
        p.addProperty("height", FRAME_SIZE)
        val arr = JsonArray(); chars.forEach { arr.add(JsonPrimitive(it)) }
        p.add("chars", arr)
        return p
    }

    /** Space glyphs advancing by -(2^i) from U+E100 and by +(2^i) from U+E200, for i in 0..8. */
    private fun spaceProvider(): JsonObject {
        val p = JsonObject()
        p.addProperty("type", "space")
        val advances = JsonObject()
        for (i in 0..8) {
            // Advances are powers of two from 1 to 256. Combining glyphs reaches any shift from 1
            // to 511 in either direction, e.g. +300 = 256 + 32 + 8 + 4.
            advances.addProperty(String(Character.toChars(0xE100 + i)), -(1 shl i))
            advances.addProperty(String(Character.toChars(0xE200 + i)), (1 shl i))
        }
        p.add("advances", advances)
        return p
    }
}
