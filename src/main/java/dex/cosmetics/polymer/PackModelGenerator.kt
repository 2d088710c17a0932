package dex.cosmetics.polymer

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import dex.cosmetics.DexCosmetics
import dex.cosmetics.config.ConfigLoader
import dex.cosmetics.cosmetic.Cosmetic
import dex.cosmetics.cosmetic.CosmeticRegistry
import dex.cosmetics.cosmetic.types.HatCosmetic
import eu.pb4.polymer.resourcepack.api.ResourcePackBuilder
import java.nio.file.Files
import net.minecraft.class_2960

/**
 * Emits the cosmetic and GUI-icon model JSONs at resource-pack build time.
 *
 * Per-cosmetic: a Java item model under `models/<modelPath>.json` that references
 * the texture path under `textures/`. Config-side geometry (model parent etc.)
 * lives on the [Cosmetic]; we just write the JSON.
 *
 * For hand-authored models, we read the JSON file verbatim via
 * [ConfigLoader.handWrittenModelFor].
 */
object PackModelGenerator {
	fun writeAll(builder: ResourcePackBuilder, registry: CosmeticRegistry) {
		for (cosmetic in registry.all()) writeCosmetic(builder, cosmetic)
		for (icon in GuiIconItems.allIcons()) writeIcon(builder, icon)
	}

	private fun writeCosmetic(builder: ResourcePackBuilder, cosmetic: Cosmetic) {
		val modelPath = "assets/${cosmetic.modelId.method_12836()}/models/${cosmetic.modelId.method_12832()}.json"
		val handWritten = ConfigLoader.handWrittenModelFor(cosmetic)
		// A hand-written model is used instead of the generated one, and its bytes are not
		// validated. The hat head transform below still applies to it.
		val baseBytes = if (handWritten != null) {
			DexCosmetics.LOGGER.debug("Using hand-written model for {}: {}", cosmetic.id, handWritten)
			Files.readAllBytes(handWritten)
		} else {
			buildModelJson(cosmetic.modelParent, cosmetic.textureId).toByteArray(Charsets.UTF_8)
		}
		// Apply hat `head`-display transform overrides
		// — only meaningful for hats, no-op otherwise.
		val bytes = applyHatHeadTransform(baseBytes, cosmetic)
		// A false result is only logged, and writing continues with the next entry.
		if (!builder.addData(modelPath, bytes)) {
			DexCosmetics.LOGGER.debug("Pack already contained {} — skipped", modelPath)
		}
	}

	/**
	 * Splice [cosmetic.offset] / [cosmetic.scale] into the model JSON's
	 * `display.head.translation` and `display.head.scale` arrays. The
	 * model's own translation/scale (if any) is preserved by ADDITION
	 * (translation) and MULTIPLICATION (scale). The offset is in blocks
	 * and is converted to model pixels (1/16 of a block); the scale is a
	 * simple float multiplier.
	 */
	private fun applyHatHeadTransform(bytes: ByteArray, cosmetic: Cosmetic): ByteArray {
		if (cosmetic !is HatCosmetic) return bytes
		val o = cosmetic.offset
		val s = cosmetic.scale
		// The identity transform returns the original bytes without parsing, so hand-written
		// formatting survives byte for byte.
		if (o.x == 0f && o.y == 0f && o.z == 0f && s.x == 1f && s.y == 1f && s.z == 1f) {
			return bytes
		}
		// Unparseable JSON, or JSON that is not an object, falls back to the untouched bytes. The
		// hat is then packed without its offset or scale.
		val root: JsonObject = try {
			JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject
		} catch (e: Exception) {
			DexCosmetics.LOGGER.warn("Could not parse model JSON for ${cosmetic.id}, leaving as-is", e)
			return bytes
		}
		// Missing display or head objects are created so the arrays below always have a place to
		// go.
		val display = root.getAsJsonObject("display") ?: JsonObject().also { root.add("display", it) }
		val head = display.getAsJsonObject("head") ?: JsonObject().also { display.add("head", it) }

		// Translation: existing translation (default 0,0,0) + offset * 16
		val translation = head.getAsJsonArray("translation") ?: vec3(0f, 0f, 0f).also {
			head.add("translation", it)
		}
		// Any existing translation array must hold at least three numbers, and this step runs
		// outside the try above. Example: offset y 0.25 blocks with existing [0,2,0] gives [0, 2 +
		// 4, 0] = [0,6,0].
		setVec3(
			translation,
			translation[0].asFloat + o.x * 16f,
			translation[1].asFloat + o.y * 16f,
			translation[2].asFloat + o.z * 16f,
		)

		// Scale: existing scale (default 1,1,1) * config scale.
		val scale = head.getAsJsonArray("scale") ?: vec3(1f, 1f, 1f).also {
			head.add("scale", it)
		}
		// Scales multiply, so an existing 0.5 combined with a configured 2 gives 1.
		setVec3(
			scale,
			scale[0].asFloat * s.x,
			scale[1].asFloat * s.y,
			scale[2].asFloat * s.z,
		)

		// The JSON is re-serialised compactly, so any original formatting and key layout is lost.
		return root.toString().toByteArray(Charsets.UTF_8)
	}

	private fun vec3(x: Float, y: Float, z: Float): JsonArray =
		JsonArray(3).apply {
			add(JsonPrimitive(x)); add(JsonPrimitive(y)); add(JsonPrimitive(z))
		}

	private fun setVec3(arr: JsonArray, x: Float, y: Float, z: Float) {
		arr[0] = JsonPrimitive(x); arr[1] = JsonPrimitive(y); arr[2] = JsonPrimitive(z)
	}

	private fun writeIcon(builder: ResourcePackBuilder, icon: GuiIconItems.Icon) {
		val modelPath = "assets/${icon.modelId.method_12836()}/models/${icon.modelId.method_12832()}.json"
		// Icons always use the flat generated parent, with a single layer0 texture.
		val parent = class_2960.method_60655("minecraft", "item/generated")
		val json = buildModelJson(parent, icon.textureId)
		if (!builder.addData(modelPath, json.toByteArray(Charsets.UTF_8))) {
			DexCosmetics.LOGGER.debug("Pack already contained {} — skipped", modelPath)
		}
	}

	/**
	 * The identifiers are interpolated as-is, without JSON escaping.
	 */
	private fun buildModelJson(parent: class_2960, texture: class_2960): String =
		"""{"parent":"$parent","textures":{"layer0":"$texture"}}"""
}
