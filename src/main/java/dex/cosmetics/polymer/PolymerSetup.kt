package dex.cosmetics.polymer

import dex.cosmetics.DexCosmetics
import dex.cosmetics.config.ConfigLoader
import dex.cosmetics.util.Texts
import eu.pb4.polymer.core.api.item.PolymerItemUtils
import eu.pb4.polymer.resourcepack.api.PolymerResourcePackUtils
import eu.pb4.polymer.resourcepack.api.ResourcePackBuilder
import java.nio.file.Files
import java.util.function.Consumer
import java.util.function.Predicate
import net.minecraft.class_1792
import net.minecraft.class_1799
import net.minecraft.class_7923
import net.minecraft.class_9280
import net.minecraft.class_9334

/**
 * Wires Polymer integration:
 *  - resource-pack creation hook (pipe user textures and particles, write all model JSONs and atlases)
 *  - item check: stacks carrying an [AppliedSkinComponent] are handled by Polymer
 *  - item modification: apply [AppliedSkinComponent] -> swap client-side
 *    CMD + rename the item to the skin's name when `renameItemToSkinName` is on
 */
object PolymerSetup {

	fun register() {
		PolymerResourcePackUtils.addModAssets(DexCosmetics.MOD_ID)
		// Inside this hook, user files go in first, then the generated models, glow icons and menu
		// strips. The two atlases are written last.
		PolymerResourcePackUtils.RESOURCE_PACK_CREATION_EVENT.register(
			Consumer<ResourcePackBuilder> { builder ->
				pipeUserTextures(builder)
				pipeSnowstormParticles(builder)
				PackModelGenerator.writeAll(builder, DexCosmetics.registry)
				GlowIconGenerator.writeAll(builder, DexCosmetics.registry)
				MenuStripGenerator.writeAll(builder)
				writeBlocksAtlas(builder)
				writeParticlesAtlas(builder)
			},
		)

		// Only stacks carrying an applied skin are routed through Polymer; all other stacks are
		// left alone.
		PolymerItemUtils.ITEM_CHECK.register(Predicate<class_1799> { stack -> AppliedSkinComponent.read(stack) != null })

		PolymerItemUtils.ITEM_MODIFICATION_EVENT.register(
			PolymerItemUtils.ItemModificationEventHandler { original, client, _ ->
				val skinId = AppliedSkinComponent.read(original) ?: return@ItemModificationEventHandler client
				val item: class_1792 = original.method_7909()
				val cmd = CosmeticItems.skinCmdFor(skinId, item)
				// When the skin has no model data for this item, the client keeps its normal look
				// and name, and a warning is logged on every call.
				if (cmd == null) {
					DexCosmetics.LOGGER.warn(
						"Skin '{}' applied but no CMD registered for item {} (incompatible or unregistered).",
						skinId, class_7923.field_41178.method_10221(original.method_7909()),
					)
					return@ItemModificationEventHandler client
				}
				client.method_57379(class_9334.field_49637, class_9280(cmd))
				// The rename needs both the config flag and the skin still being present in the
				// registry. Otherwise the model swap still applies and the name stays.
				if (DexCosmetics.config.renameItemToSkinName) {
					DexCosmetics.registry.get(skinId)?.let { c ->
						client.method_57379(class_9334.field_49631, Texts.mm(c.displayName))
					}
				}
				client
			},
		)

		DexCosmetics.LOGGER.info(
			"Polymer integration ready; resource pack required={}",
			DexCosmetics.config.requireResourcePack,
		)
	}

	/** Blocks atlas: the cosmetic texture folders plus the chainmail trim sprites. */
	private fun writeBlocksAtlas(builder: ResourcePackBuilder) {
		// The directory prefixes match the subfolders that pipeUserTextures copies under
		// textures/. The effects folder is in this atlas and in the particles atlas.
		val json = """{
			"sources": [
				{"type": "directory", "source": "hats", "prefix": "hats/"},
				{"type": "directory", "source": "back", "prefix": "back/"},
				{"type": "directory", "source": "items", "prefix": "items/"},
				{"type": "directory", "source": "effects", "prefix": "effects/"},
				{"type": "single", "sprite": "minecraft:trims/models/armor/chainmail", "resource": "minecraft:trims/models/armor/chainmail"},
				{"type": "single", "sprite": "minecraft:trims/models/armor/chainmail_leggings", "resource": "minecraft:trims/models/armor/chainmail_leggings"}
			]
		}"""
		builder.addData("assets/minecraft/atlases/blocks.json", json.toByteArray(Charsets.UTF_8))
	}

	/** Particles atlas: the effects folder. */
	private fun writeParticlesAtlas(builder: ResourcePackBuilder) {
		val json = """{
			"sources": [
				{"type": "directory", "source": "effects", "prefix": "effects/"}
			]
		}"""
		builder.addData("assets/minecraft/atlases/particles.json", json.toByteArray(Charsets.UTF_8))
	}

	/**
	 * Pipe all snowstorm particle `.particle.json` files from the snowstorm
	 * particles dir into the pack at `assets/dex_cosmetics/bedrock/particles/<rel>`.
	 */
	private fun pipeSnowstormParticles(builder: ResourcePackBuilder) {
		val root = ConfigLoader.snowstormParticlesDir
		// A missing particles directory is skipped silently.
		if (!Files.exists(root)) return
		Files.walk(root).use { stream ->
			stream
				.filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".particle.json") }
				.forEach { p ->
					val rel = root.relativize(p).toString().replace('\\', '/')
					// Nested folders are kept: fx/spark.particle.json becomes
					// bedrock/particles/fx/spark.particle.json.
					val packPath = "assets/dex_cosmetics/bedrock/particles/$rel"
					builder.addData(packPath, Files.readAllBytes(p))
				}
		}
	}

	/** Walk the textures dir and add every file into the pack at `assets/dex_cosmetics/textures/`. */
	private fun pipeUserTextures(builder: ResourcePackBuilder) {
		val texturesRoot = ConfigLoader.texturesDir
		// A missing textures directory is skipped silently.
		if (!Files.exists(texturesRoot)) return
		Files.walk(texturesRoot).use { stream ->
			stream
				.filter { Files.isRegularFile(it) }
				.forEach { p ->
					val rel = texturesRoot.relativize(p).toString().replace('\\', '/')
					// Every regular file is copied, with no extension filter. hats/crown.png
					// becomes textures/hats/crown.png, which the blocks atlas picks up under the
					// hats/ prefix.
					builder.addData("assets/dex_cosmetics/textures/$rel", Files.readAllBytes(p))
				}
		}
	}
}
