package dex.cosmetics.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import dex.cosmetics.DexCosmetics
import dex.cosmetics.cosmetic.Cosmetic
import dex.cosmetics.cosmetic.CosmeticRegistry
import dex.cosmetics.cosmetic.CosmeticType
import dex.cosmetics.cosmetic.types.BackpackCosmetic
import dex.cosmetics.cosmetic.types.EffectCosmetic
import dex.cosmetics.cosmetic.types.HatCosmetic
import dex.cosmetics.cosmetic.types.ItemSkinCosmetic
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import kotlin.io.path.exists
import kotlin.io.path.extension
import kotlin.io.path.readText
import kotlin.io.path.writeText
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_124
import net.minecraft.class_2390
import net.minecraft.class_2394
import net.minecraft.class_2396
import net.minecraft.class_2398
import net.minecraft.class_2400
import net.minecraft.class_243
import net.minecraft.class_2960
import net.minecraft.class_7923
import org.joml.Vector3f

/**
 * Reads cosmetic definitions from the JSON files copied to
 * `config/dex_cosmetics/cosmetics/...` on first launch (the bundled defaults under the
 * `default_cosmetics/` resource root) plus any user-authored additions. Builds concrete
 * [Cosmetic] instances via [buildCosmetic] and registers them in [CosmeticRegistry].
 *
 * On first launch, the loader extracts the bundled defaults to the matching paths under
 * `config/dex_cosmetics/` — both JSON metadata (cosmetics/, model/) and the textures referenced
 * by those files (textures/). When adding a new bundled cosmetic, register its bundled-resource
 * paths in [bundledResources] so the loader can ship it.
 *
 * Cosmetic JSON conforms to [CosmeticDefinition]. The loader writes a default `config.json`
 * on first launch (containing [CosmeticsConfig]).
 *
 * Subdirectory structure (under `config/dex_cosmetics/`):
 *   cosmetics/<type dir>/            ← cosmetic JSON metadata
 *   model/<type dir>/                ← hand-written item models
 *   textures/<type dir>/             ← textures referenced by those models
 *   snowstorm_particles/             ← Snowstorm particle definitions
 *   gui/                             ← editable GUI assets
 */
object ConfigLoader {

    /** Gson with hooks that tolerate partial JSON (all file-loaded Kotlin data classes have
     *  defaults but Gson uses `Unsafe` to bypass constructors). Without these
     *  `InstanceCreator`s, Gson leaves fields you don't write in the JSON as `null`. */
    private val GSON = GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .registerTypeAdapter(CosmeticDefinition::class.java, InstanceCreator<CosmeticDefinition> {
            // Gson sets only the fields present in the JSON. Every other field keeps the value
            // given here or the class default.
            CosmeticDefinition(id = "", displayName = "", type = "", model = "", texture = "")
        })
        .registerTypeAdapter(CosmeticDefinition.TransformBlock::class.java, InstanceCreator<CosmeticDefinition.TransformBlock> {
            CosmeticDefinition.TransformBlock()
        })
        .registerTypeAdapter(CosmeticDefinition.ItemSkinBlock::class.java, InstanceCreator<CosmeticDefinition.ItemSkinBlock> {
            CosmeticDefinition.ItemSkinBlock()
        })
        .registerTypeAdapter(CosmeticDefinition.EffectBlock::class.java, InstanceCreator<CosmeticDefinition.EffectBlock> {
            CosmeticDefinition.EffectBlock()
        })
        .registerTypeAdapter(CosmeticDefinition.ParticleBlock::class.java, InstanceCreator<CosmeticDefinition.ParticleBlock> {
            CosmeticDefinition.ParticleBlock()
        })
        .registerTypeAdapter(CosmeticDefinition.GlowBlock::class.java, InstanceCreator<CosmeticDefinition.GlowBlock> {
            CosmeticDefinition.GlowBlock()
        })
        .registerTypeAdapter(CosmeticDefinition.SnowstormBlock::class.java, InstanceCreator<CosmeticDefinition.SnowstormBlock> {
            CosmeticDefinition.SnowstormBlock()
        })
        .registerTypeAdapter(CosmeticsConfig::class.java, InstanceCreator<CosmeticsConfig> {
            CosmeticsConfig()
        })
        .create()

    /**
     * Every directory accessor creates its directory on first access, so reading the property is
     * enough to make the folder exist.
     */
    val configDir: Path by lazy {
        FabricLoader.getInstance().configDir.resolve("dex_cosmetics").also { Files.createDirectories(it) }
    }

    val cosmeticsDir: Path by lazy { configDir.resolve("cosmetics").also { Files.createDirectories(it) } }
    val texturesDir: Path by lazy { configDir.resolve("textures").also { Files.createDirectories(it) } }
    val modelDir: Path by lazy { configDir.resolve("model").also { Files.createDirectories(it) } }
    val snowstormParticlesDir: Path by lazy { configDir.resolve("snowstorm_particles").also { Files.createDirectories(it) } }
    val guiDir: Path by lazy { configDir.resolve("gui").also { Files.createDirectories(it) } }
    /**
     * Only resolved, never created. The parent exists because configDir creates it.
     */
    private val globalConfigPath: Path by lazy { configDir.resolve("config.json") }

    /**
     * Paths (relative to both the `default_cosmetics/` resource root and the target
     * `config/dex_cosmetics/` root) of every file we bundle as a default. Covers cosmetic
     * metadata, hand-written source models, textures, and Snowstorm particle definitions.
     */
    private val bundledResources: List<String> = listOf(
        "cosmetics/hats/pikachu_hat.json",
        "cosmetics/back/giratina_arms.json",
        "cosmetics/items/giratina_sword.json",
        // Effect defaults: a command-particle one and a Snowstorm one.
        "cosmetics/effects/soul_aura_cmd_particle.json",
        "cosmetics/effects/snowstorm_spark.json",
        // One `glow_<color>.json` cosmetic per scoreboard colour.
        "cosmetics/effects/glow_black.json",
        "cosmetics/effects/glow_dark_blue.json",
        "cosmetics/effects/glow_dark_green.json",
        "cosmetics/effects/glow_dark_aqua.json",
        "cosmetics/effects/glow_dark_red.json",
        "cosmetics/effects/glow_dark_purple.json",
        "cosmetics/effects/glow_gold.json",
        "cosmetics/effects/glow_gray.json",
        "cosmetics/effects/glow_dark_gray.json",
        "cosmetics/effects/glow_blue.json",
        "cosmetics/effects/glow_green.json",
        "cosmetics/effects/glow_aqua.json",
        "cosmetics/effects/glow_red.json",
        "cosmetics/effects/glow_light_purple.json",
        "cosmetics/effects/glow_yellow.json",
        "cosmetics/effects/glow_white.json",
        "model/hats/pikachu_hat.json",
        "model/back/giratina_arms.json",
        "model/items/giratina_sword.json",
        "textures/hats/pikachu_hat/pikachu_hat.png",
        "textures/back/giratina_arms/giratina_arms.png",
        "textures/items/giratina_sword/giratina_sword.png",
        "snowstorm_particles/snowstorm_spark.particle.json",
        // Spark sprite referenced by the snowstorm_spark particle definition.
        "textures/effects/snowstorm_spark/spark.png",
        "textures/effects/snowstorm_spark/gui/snowstorm_spark.png",
        "textures/effects/soul_aura/gui/soul_aura.png", // soul aura GUI icon
        "textures/effects/soul_aura/gui/soul_aura.png.mcmeta", // GUI icon metadata
    )

    /** Loads (or creates) the global config.json file. */
    fun loadOrCreateGlobalConfig(): CosmeticsConfig {
        // The first-launch write is outside the try below, so an I/O error while writing defaults
        // reaches the caller.
        if (!globalConfigPath.exists()) {
            val defaults = CosmeticsConfig()
            globalConfigPath.writeText(GSON.toJson(defaults))
            return defaults
        }
        return try {
            // Gson returns null for an empty document, which falls back to defaults instead of
            // failing.
            GSON.fromJson(globalConfigPath.readText(), CosmeticsConfig::class.java) ?: CosmeticsConfig()
        } catch (e: Exception) {
            DexCosmetics.LOGGER.error("Failed to read global config, using defaults", e)
            CosmeticsConfig()
        }
    }

    /** Creates the standard cosmetic-category subdirectories ([CosmeticType.dirName] under
     *  [cosmeticsDir] / [texturesDir] / [modelDir]) plus the global snowstorm_particles dir. Safe
     *  to call multiple times. */
    fun ensureCategoryDirsExist() {
        for (type in CosmeticType.entries) {
            Files.createDirectories(cosmeticsDir.resolve(type.dirName))
            Files.createDirectories(texturesDir.resolve(type.dirName))
            Files.createDirectories(modelDir.resolve(type.dirName))
        }
        Files.createDirectories(snowstormParticlesDir)
    }

    /**
     * Extracts the bundled default cosmetics + assets to the user's `config/dex_cosmetics/` directory
     * on first launch. Skips silently on subsequent launches when any cosmetic JSON already exists —
     * the signal that the user (or a previous run of this method) has cosmetics already. Files we wrote
     * in a previous run are preserved verbatim plus the user's own additions; we never overwrite a
     * file via this path.
     */
    fun copyDefaultCosmeticsIfMissing() {
        // One JSON file anywhere under cosmeticsDir, even one the user wrote, skips the whole
        // extraction, including models and textures. Deleting every cosmetic JSON re-runs it, and
        // the per-file check below keeps surviving files untouched.
        if (hasAnyCosmeticFile()) return

        val cls = ConfigLoader::class.java
        for (relativePath in bundledResources) {
            val resourcePath = "/default_cosmetics/$relativePath"
            val stream = cls.getResourceAsStream(resourcePath)
            if (stream == null) {
                DexCosmetics.LOGGER.warn("Bundled default missing: $resourcePath")
                continue
            }
            val target = configDir.resolve(relativePath)
            // The stream is already open here and the `use` below is never reached, so it has to
            // be closed by hand.
            if (target.exists()) { stream.close(); continue }
            target.parent?.let { Files.createDirectories(it) }
            // Files.copy without options fails when the target exists, so the exists check above
            // is what keeps this from throwing.
            stream.use { input -> Files.copy(input, target) }
            DexCosmetics.LOGGER.info("Wrote bundled default: $relativePath")
        }
    }

    /** (classpath resource, destination path relative to [guiDir]) of every bundled GUI asset. */
    private val bundledGuiAssets: List<Pair<String, String>> = listOf(
        "/assets/dex_cosmetics/textures/gui/cards/hats.png" to "cards/hats.png",
        "/assets/dex_cosmetics/textures/gui/cards/items.png" to "cards/items.png",
        "/assets/dex_cosmetics/textures/gui/cards/effects.png" to "cards/effects.png",
        "/assets/dex_cosmetics/textures/gui/cards/back.png" to "cards/back.png",
        "/assets/dex_cosmetics/textures/gui/cards/balloons.png" to "cards/balloons.png",
        "/assets/dex_cosmetics/textures/gui/cards/pokemon.png" to "cards/pokemon.png",
        "/assets/dex_cosmetics/textures/gui/cards/background.png" to "background.png",
        "/assets/dex_cosmetics/textures/gui/cards/frame.png" to "frame.png",
    )

    /**
     * Extracts the bundled GUI assets (the wardrobe card textures + background + frame) to
     * `config/dex_cosmetics/gui/` so the user can edit them. Per-file: an existing file is never
     * overwritten, so a previous run's (or the user's) version is preserved.
     */
    fun copyDefaultGuiAssetsIfMissing() {
        Files.createDirectories(guiDir.resolve("cards"))
        val cls = ConfigLoader::class.java
        for ((resourcePath, relativePath) in bundledGuiAssets) {
            val target = guiDir.resolve(relativePath)
            // Existence is checked before the resource is opened, so skipping leaves no stream to
            // close.
            if (target.exists()) continue
            val stream = cls.getResourceAsStream(resourcePath)
            if (stream == null) {
                DexCosmetics.LOGGER.warn("Bundled GUI asset missing: $resourcePath")
                continue
            }
            target.parent?.let { Files.createDirectories(it) }
            stream.use { input -> Files.copy(input, target) }
            DexCosmetics.LOGGER.info("Wrote default GUI asset: $relativePath")
        }
    }

    /** Loads every `*.json` / `*.json5` under [cosmeticsDir] (including subdirectories) into [registry]. */
    fun loadAllCosmetics(registry: CosmeticRegistry) {
        // The registry is cleared first. If the walk below fails, loading returns with the
        // registry left empty rather than holding the previous set.
        registry.unregisterAll()

        val files = try {
            // `use` closes the walk stream, which holds open directory handles until closed.
            Files.walk(cosmeticsDir).use { stream ->
                stream
                    .filter { Files.isRegularFile(it) }
                    .filter { it.extension == "json" || it.extension == "json5" }
                    .toList()
            }
        } catch (e: IOException) {
            DexCosmetics.LOGGER.error("Could not walk cosmetics dir", e)
            return
        }

        for (file in files) {
            // Each file fails on its own. A parse or build error is logged and the loop moves to
            // the next file.
            try {
                val def = GSON.fromJson(file.readText(), CosmeticDefinition::class.java)
                val cosmetic = buildCosmetic(def)
                if (cosmetic != null) {
                    registry.register(cosmetic)
                    DexCosmetics.LOGGER.info("Loaded {} cosmetic '{}' from {}", cosmetic.type, cosmetic.id, file.fileName)
                } else {
                    DexCosmetics.LOGGER.warn("Skipped cosmetic file (build returned null): ${file.fileName}")
                }
            } catch (e: Exception) {
                DexCosmetics.LOGGER.error("Failed to load cosmetic: ${file.fileName}", e)
            }
        }
        DexCosmetics.LOGGER.info("Loaded ${registry.size()} cosmetics total")
    }

    /**
     * Returns the path of a **hand-written** item model for this cosmetic,
     * `config/dex_cosmetics/model/<typeDirName>/<id>.json`, if it exists, or null otherwise.
     */
    fun handWrittenModelFor(cosmetic: Cosmetic): Path? {
        // The cosmetic id is used verbatim as the file name, so the model file must be named
        // exactly `<id>.json`.
        val file = modelDir.resolve(cosmetic.type.dirName).resolve("${cosmetic.id}.json")
        return file.takeIf { it.exists() }
    }

    /**
     * An I/O error counts as "no cosmetics", so extraction runs. Existing files are still
     * protected by the per-file exists check.
     */
    private fun hasAnyCosmeticFile(): Boolean = try {
        Files.walk(cosmeticsDir).use { stream ->
            stream.anyMatch { Files.isRegularFile(it) && (it.extension == "json" || it.extension == "json5") }
        }
    } catch (e: IOException) {
        false
    }

    private fun buildCosmetic(def: CosmeticDefinition): Cosmetic? {
        val type = CosmeticType.fromConfigKey(def.type) ?: run {
            DexCosmetics.LOGGER.warn("Unknown cosmetic type '${def.type}' for id '${def.id}'")
            return null
        }
        // An unparsable model or texture id returns null without its own log line; the caller logs
        // the skip by file name.
        val modelId = class_2960.method_12829(def.model) ?: return null
        val textureId = class_2960.method_12829(def.texture) ?: return null

        // Falls back to the vanilla generated item model when no parent is given.
        val modelParent = class_2960.method_12829(def.modelParent)
            ?: class_2960.method_60655("minecraft", "item/generated")

        // Offset is only passed to HatCosmetic. BackpackCosmetic takes the scale alone.
        val modelOffset = Vector3f(def.transform.offsetX, def.transform.offsetY, def.transform.offsetZ)
        val modelScale = Vector3f(def.transform.scaleX, def.transform.scaleY, def.transform.scaleZ)

        return when (type) {
            CosmeticType.HAT -> HatCosmetic(
                def.id, def.displayName, def.description,
                modelId, textureId, modelParent,
                modelOffset, modelScale,
            )
            CosmeticType.BACKPACK -> BackpackCosmetic(
                def.id, def.displayName, def.description,
                modelId, textureId, modelParent, modelScale,
            )
            CosmeticType.ITEM_SKIN -> {
                val (ids, tags) = ItemSkinCosmetic.parseCompatible(def.itemSkin.compatibleItems)
                ItemSkinCosmetic(def.id, def.displayName, def.description,
                    modelId, textureId, modelParent,
                    compatibleItemIds = ids,
                    compatibleTags = tags,
                )
            }
            CosmeticType.EFFECT -> {
                // A failed effect drops the whole cosmetic. buildEffect has already logged the
                // reason.
                val effect = buildEffect(def) ?: return null
                EffectCosmetic(def.id, def.displayName, def.description,
                    modelId, textureId, modelParent, effect)
            }
            // Listed explicitly so the `when` stays exhaustive without an `else`. A new
            // CosmeticType entry will not compile until it is handled here.
            CosmeticType.BALLOON,
            CosmeticType.POKEMON -> {
                DexCosmetics.LOGGER.warn("Cosmetic type '{}' isn't implemented yet — skipping '{}'", type, def.id)
                null
            }
        }
    }

    /**
     * Kind is matched case-insensitively, so "Glow" and "glow" both select the glow branch.
     */
    private fun buildEffect(def: CosmeticDefinition): EffectCosmetic.Effect? = when (def.effect.kind.lowercase()) {
        "snowstorm" -> {
            val particleId = class_2960.method_12829(def.effect.snowstorm.particleId)
            if (particleId == null) {
                DexCosmetics.LOGGER.warn(
                    "Invalid snowstorm particle_id '{}' for cosmetic '{}'",
                    def.effect.snowstorm.particleId, def.id,
                )
                null
            } else {
                // Interval is floored at 1 tick and radius at 1.0, so zero or negative values from
                // JSON still give a usable effect.
                EffectCosmetic.Effect.Snowstorm(
                    particleId = particleId,
                    intervalTicks = def.effect.snowstorm.intervalTicks.coerceAtLeast(1),
                    broadcastRadius = def.effect.snowstorm.broadcastRadius.coerceAtLeast(1.0),
                    offset = class_243(
                        def.effect.snowstorm.offsetX,
                        def.effect.snowstorm.offsetY,
                        def.effect.snowstorm.offsetZ,
                    ),
                )
            }
        }
        "particle" -> buildParticleEffect(def)
        "glow" -> {
            // Glow never fails. Unparsable or unknown colours end up white instead of skipping the
            // cosmetic.
            val (rgb, fmt) = parseGlowColor(def.effect.glow.color)
            EffectCosmetic.Effect.Glow(rgb, fmt)
        }
        else -> {
            DexCosmetics.LOGGER.warn(
                "Unknown effect kind '${def.effect.kind}' for cosmetic '${def.id}'"
            )
            null
        }
    }

    /**
     * Builds the `kind: "particle"` case — see [EffectCosmetic.Effect.Particle] for the two
     * encodings. Validation rules:
     *
     *  - `style` set: must be a known [EffectCosmetic.StyleType], and `particle_type` must
     *    resolve to a supported particle; otherwise we log a warning + skip rather than crashing.
     *  - `style` blank: at least one of `command` / `commands` must be non-empty (blank lines
     *    are dropped). Empty command list logs a warning + skips.
     *
     * `interval_ticks` and `count` are floored at 1.
     */
    private fun buildParticleEffect(def: CosmeticDefinition): EffectCosmetic.Effect? {
        val pb = def.effect.particle
        // Floored once before the branch so both the style and command encodings share the same
        // minimum of 1.
        val intervalTicks = pb.intervalTicks.coerceAtLeast(1)
        if (pb.style.isNotBlank()) {
            // valueOf throws on unknown names; runCatching turns that into null. Uppercasing makes
            // the style name match the enum names case-insensitively.
            val styleType = runCatching { EffectCosmetic.StyleType.valueOf(pb.style.uppercase()) }.getOrNull()
            if (styleType == null) {
                DexCosmetics.LOGGER.warn(
                    "Particle cosmetic '{}' has unknown style '{}' — valid: {}; skipping",
                    def.id,
                    pb.style,
                    EffectCosmetic.StyleType.entries.joinToString { it.name.lowercase() },
                )
                return null
            }
            val particle = resolveParticle(pb.particleType, pb.color)
            if (particle == null) {
                DexCosmetics.LOGGER.warn(
                    "Particle cosmetic '{}' has unsupported particle_type '{}'; skipping",
                    def.id, pb.particleType,
                )
                return null
            }
            return EffectCosmetic.Effect.Particle.Style(
                intervalTicks = intervalTicks,
                style = styleType,
                particle = particle,
                count = pb.count.coerceAtLeast(1),
                radius = pb.radius,
                offset = Vector3f(pb.offsetX, pb.offsetY, pb.offsetZ),
            )
        }
        // The single `command` comes first, then `commands` in order. Example: command " a " and
        // commands ["", " b"] give ["a", "b"].
        val commands = buildList {
            if (pb.command.isNotBlank()) add(pb.command.trim())
            addAll(pb.commands.map { it.trim() }.filter { it.isNotEmpty() })
        }
        if (commands.isEmpty()) {
            DexCosmetics.LOGGER.warn(
                "Particle cosmetic '{}' has neither a `style` nor a `command`/`commands`; skipping",
                def.id,
            )
            return null
        }
        return EffectCosmetic.Effect.Particle.Command(
            intervalTicks = intervalTicks,
            commands = commands,
        )
    }

    /**
     * Resolves a particle id to a particle effect. For the dust particle type, constructs a dust
     * effect from [color] (a hex string, optional `#` / `0x` prefix) with a fixed scale of 1.0.
     * Other particle types are returned as-is when they are simple (parameterless) types.
     *
     * Unknown ids and other parameterised types return `null`.
     */
    private fun resolveParticle(raw: String, color: String?): class_2394? {
        val id = class_2960.method_12829(raw) ?: return null
        val type: class_2396<*> = class_7923.field_41180.method_10223(id) ?: return null
        // Identity comparison against this one registered type. Only it receives a colour from
        // [color]; every other type goes through the cast below.
        if (type === class_2398.field_11212) {
            val vec = parseDustColor(color)
            return class_2390(vec, 1.0f)
        }
        // Types that are not class_2400 yield null, which the caller reports as an unsupported
        // particle_type.
        return type as? class_2400
    }

    /**
     * Parses a hex color (`#RRGGBB`, `0xRRGGBB`, or `RRGGBB`) into a `Vector3f` of
     * `[0,1]` RGB channels. Missing or unparsable input falls back to the default dust
     * colour (red). No alpha.
     */
    private fun parseDustColor(raw: String?): Vector3f {
        // "#" is stripped before "0x", so "#0xff0000" also parses. A null or blank input falls
        // back to the default vector.
        val s = raw?.trim()?.removePrefix("#")?.removePrefix("0x")?.removePrefix("0X") ?: return class_2390.field_28272
        // Values above Int.MAX_VALUE, such as eight digits starting with "f", do not parse and
        // fall back to the default. Digits above 24 bits are masked off below.
        val rgb = s.toIntOrNull(16) ?: return class_2390.field_28272
        // Example: "ff8000" gives r = 255/255 = 1.0, g = 128/255 ≈ 0.502, b = 0.0.
        val r = ((rgb shr 16) and 0xFF) / 255f
        val g = ((rgb shr 8) and 0xFF) / 255f
        val b = (rgb and 0xFF) / 255f
        return Vector3f(r, g, b)
    }

    /**
     * Parses the `glow` effect's color into a 24-bit RGB int + the matching scoreboard formatting.
     * - `#RRGGBB` or `0xRRGGBB` → the RGB is used as-is (white if the digits don't parse), and the
     *   formatting is the closest scoreboard colour.
     * - A scoreboard colour name (`red`, `dark_red`, `light_purple`, …; case-insensitive) → that
     *   color's RGB.
     * - Any other name → white.
     */
    private fun parseGlowColor(raw: String): Pair<Int, class_124> {
        val trimmed = raw.trim()
        val hex = when {
            // Only "#" or "0x"/"0X" mark hex here. Unlike parseDustColor, bare digits such as
            // "ff0000" take the name path below and end up white.
            trimmed.startsWith("#") -> trimmed.substring(1)
            trimmed.startsWith("0x", ignoreCase = true) -> trimmed.substring(2)
            else -> null
        }
        if (hex != null) {
            // Bad digits give 0xFFFFFF, and the formatting is then the entry nearest to white.
            val rgb = hex.toIntOrNull(16) ?: 0xFFFFFF
            return rgb to closestFormatting(rgb)
        }
        val named = class_124.method_533(trimmed.lowercase())
        val fmt = named ?: class_124.field_1068
        // If the chosen formatting has no colour value, the RGB falls back to 0xFFFFFF while the
        // formatting is kept.
        val rgb = fmt.method_532() ?: 0xFFFFFF
        return rgb to fmt
    }

    /** The scoreboard formatting nearest to [rgb] by squared RGB distance. */
    private fun closestFormatting(rgb: Int): class_124 {
        val tr = (rgb shr 16) and 0xFF
        val tg = (rgb shr 8) and 0xFF
        val tb = rgb and 0xFF
        var best = class_124.field_1068
        // Strict `<` below means that on a tie the first entry in declaration order wins.
        var bestDist = Int.MAX_VALUE
        for (fmt in class_124.values()) {
            // Formatting entries without a colour value are not candidates.
            val v = fmt.method_532() ?: continue
            val r = (v shr 16) and 0xFF
            val g = (v shr 8) and 0xFF
            val b = v and 0xFF
            // The largest possible distance is 3 × 255² = 195075, well inside Int. Example:
            // 0xFF8000 against 0xFFAA00 gives 0 + 42² + 0 = 1764.
            val d = (r - tr) * (r - tr) + (g - tg) * (g - tg) + (b - tb) * (b - tb)
            if (d < bestDist) {
                bestDist = d
                best = fmt
            }
        }
        return best
    }
}
