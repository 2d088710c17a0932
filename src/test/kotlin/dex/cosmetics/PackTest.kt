/*
 * Reads the resource pack zip the mod writes under polymer/ and checks it against the config
 * folder, the cosmetic registry, the GUI icons and the menu ring. A shared Host builds the pack at
 * start-up; reload and generatepack rebuild it, and pack() rereads the file each time so a test
 * sees the latest build. Tests that edit the cosmetics folder leave those edits in the shared run
 * folder. The last two classes start their own Host on a folder whose config is written first, to
 * check how resource_pack_mode steers polymer-autohost.
 */
package dex.cosmetics

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dex.cosmetics.cosmetic.types.EffectCosmetic
import dex.cosmetics.cosmetic.types.ItemSkinCosmetic
import dex.cosmetics.gui.MenuRing
import dex.cosmetics.polymer.CosmeticItems
import dex.cosmetics.polymer.GuiIconItems
import eu.pb4.polymer.autohost.impl.AutoHost
import eu.pb4.polymer.autohost.impl.providers.EmptyProvider
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipInputStream
import javax.imageio.ImageIO
import kotlin.io.path.writeText
import net.minecraft.class_124
import net.minecraft.class_1799
import net.minecraft.class_2960
import net.minecraft.class_7923
import net.minecraft.class_9334
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** Every file of `<run>/polymer/resource_pack.zip`, by path. */
private fun readPack(run: Path): Map<String, ByteArray> =
    ZipInputStream(Files.newInputStream(run.resolve("polymer/resource_pack.zip"))).use { zip ->
        generateSequence { zip.nextEntry }.associate { it.name to zip.readAllBytes() }
    }

/**
 * getValue throws when the path is absent, so a missing file fails the test at this call.
 */
private fun Map<String, ByteArray>.json(path: String): JsonObject =
    JsonParser.parseString(String(getValue(path))).asJsonObject

/** A fresh run folder whose config/dex_cosmetics/config.json is [json]. */
private fun runWithConfig(json: String): Path = Files.createTempDirectory("dex-run").also {
    // Written before the Host is built, so the mod reads this config on its first load.
    Files.createDirectories(it.resolve("config/dex_cosmetics"))
    it.resolve("config/dex_cosmetics/config.json").writeText(json)
}


class PackTest {
    companion object {
        val host = Host()
        val cfg: Path = host.dir.resolve("config/dex_cosmetics")

        /** The pack as it is now (reload and generatepack rebuild it). */
        fun pack() = readPack(host.dir)

        /** item id -> (custom model data -> model id) from the pack's item model overrides. */
        fun overrides(pack: Map<String, ByteArray>, item: String): Map<Int, String> =
            pack.json("assets/minecraft/models/item/$item.json").getAsJsonArray("overrides").associate {
                val o = it.asJsonObject
                // Each override pairs a custom_model_data predicate with a model; associate keeps
                // only the last model per number, so two overrides sharing a number shrink the key
                // set and fail the range checks below.
                o.getAsJsonObject("predicate")["custom_model_data"].asInt to o["model"].asString
            }

        /**
         * The custom model data number the stack carries; !! fails the test when the stack has
         * none.
         */
        fun cmd(stack: class_1799): Int = stack.method_57824(class_9334.field_49637)!!.value
    }

    @Test
    fun `the pack holds the mod's assets, config files, models, menu and atlases`() {
        val pack = pack()
        // The mod's own assets: the gui font and every texture it, and the GUI icon models, point at.
        val gui = pack.json("assets/dex_cosmetics/font/gui.json")
        for (p in gui.getAsJsonArray("providers").map { it.asJsonObject }.filter { it.has("file") }) {
            // A provider file is namespace:path under that namespace's textures folder, so
            // dex_cosmetics:gui/x.png must be packed at assets/dex_cosmetics/textures/gui/x.png.
            val (ns, path) = p["file"].asString.split(':')
            assertTrue("assets/$ns/textures/$path" in pack, path)
        }
        for (icon in GuiIconItems.allIcons()) {
            val model = pack.json("assets/dex_cosmetics/models/item/${icon.textureName}.json")
            assertEquals("dex_cosmetics:item/${icon.textureName}", model.getAsJsonObject("textures")["layer0"].asString)
            assertTrue("assets/dex_cosmetics/textures/item/${icon.textureName}.png" in pack, icon.name)
        }
        // Every file of textures/ and every .particle.json of snowstorm_particles/, byte for byte.
        for ((dir, into) in listOf("textures" to "textures", "snowstorm_particles" to "bedrock/particles")) {
            val root = cfg.resolve(dir)
            // Files.walk is closed by use; only regular files are compared, and an empty folder
            // fails so the loop cannot pass without checking anything.
            val files = Files.walk(root).use { s -> s.filter { Files.isRegularFile(it) }.toList() }
            assertTrue(files.isNotEmpty(), dir)
            for (f in files) {
                // Separators are normalised because zip entry names use forward slashes while
                // relativize gives the platform's own.
                val at = "assets/dex_cosmetics/$into/" + root.relativize(f).toString().replace('\\', '/')
                assertArrayEquals(Files.readAllBytes(f), pack[at], at)
            }
        }
        // A model per cosmetic: hand-written when there is one, else generated on its parent and texture.
        for (c in DexCosmetics.registry.all()) assertTrue("assets/dex_cosmetics/models/${c.modelId.method_12832()}.json" in pack, c.id)
        assertArrayEquals(
            Files.readAllBytes(cfg.resolve("model/items/giratina_sword.json")),
            pack["assets/dex_cosmetics/models/items/giratina_sword.json"],
        )
        // A generated model has the item/generated parent and the cosmetic's texture as its only
        // layer, compared on the exact serialised text.
        assertEquals(
            """{"parent":"minecraft:item/generated","textures":{"layer0":"dex_cosmetics:effects/glow/glow_red"}}""",
            String(pack.getValue("assets/dex_cosmetics/models/effects/glow_red.json")),
        )
        // The carousel menu for the enabled categories, its font, and the two atlases.
        val ring = MenuRing.fromConfig()
        val font = pack.json("assets/dex_cosmetics/font/menu.json").toString()
        for (cat in ring.categories) for (name in listOf("rest", "cycleright", "cycleleft")) {
            assertTrue("assets/dex_cosmetics/textures/gui/menu/${name}_${cat.dirName}.png" in pack, "$name ${cat.dirName}")
            assertTrue("dex_cosmetics:gui/menu/${name}_${cat.dirName}.png" in font)
        }
        // BALLOON is not in the default ring, so none of its menu textures are packed.
        assertFalse(pack.keys.any { "gui/menu/rest_balloons" in it })
        assertTrue("assets/minecraft/atlases/blocks.json" in pack && "assets/minecraft/atlases/particles.json" in pack)
    }

    @Test
    fun `each custom model data is an override to its model, numbered from the start per item`() {
        val pack = pack()
        val start = DexCosmetics.config.customModelDataStart
        val leather = overrides(pack, "leather")
        for (c in DexCosmetics.registry.all()) assertEquals(c.modelId.toString(), leather[cmd(CosmeticItems.iconStack(c))], c.id)
        // Numbering is dense from the start: with configured start s and n cosmetics the keys are
        // exactly s to s + n - 1.
        assertEquals((start until start + DexCosmetics.registry.size()).toSet(), leather.keys)

        val paper = overrides(pack, "paper")
        for (icon in GuiIconItems.allIcons()) assertEquals(icon.modelId.toString(), paper[cmd(GuiIconItems.stack(icon))])
        // GUI icons sit on paper and are numbered from the same start, since numbering restarts
        // per base item.
        assertEquals((start until start + GuiIconItems.allIcons().size).toSet(), paper.keys)

        val sword = DexCosmetics.registry.get("giratina_sword") as ItemSkinCosmetic
        for (item in listOf("wooden_sword", "stone_sword", "iron_sword", "golden_sword", "diamond_sword", "netherite_sword")) {
            // The sword skin is the only skin on each of the six swords, so each gives it the
            // start number and its override file holds that single entry.
            val cmd = CosmeticItems.skinCmdFor(sword.id, class_7923.field_41178.method_10223(class_2960.method_60655("minecraft", item))!!)
            assertEquals(start, cmd, item)
            assertEquals(mapOf(start to sword.modelId.toString()), overrides(pack, item))
        }
    }

    @Test
    fun `a hat's offset (x16) is added to and its scale multiplied into display head`() {
        val pack = pack()
        // pikachu_hat: hand-written head translation [0,1,0] scale [1,1,1]; offset_y 0.125, scale 1.1.
        val head = pack.json("assets/dex_cosmetics/models/hats/pikachu_hat.json").getAsJsonObject("display").getAsJsonObject("head")
        // Worked: offset_y 0.125 times 16 is 2, added to the hand-written y of 1 gives 3; the
        // hand-written scale 1 times 1.1 gives 1.1 on each axis.
        assertEquals(listOf(0f, 3f, 0f), head.getAsJsonArray("translation").map { it.asFloat })
        assertEquals(listOf(1.1f, 1.1f, 1.1f), head.getAsJsonArray("scale").map { it.asFloat })
    }

    @Test
    fun `the glow tint keeps the base's alpha`() {
        val pack = pack()
        val base = ImageIO.read(ByteArrayInputStream(pack.getValue("assets/dex_cosmetics/textures/item/glow_icon/glow_icon.png")))
        val red = ImageIO.read(ByteArrayInputStream(pack.getValue("assets/dex_cosmetics/textures/effects/glow/glow_red.png")))
        assertEquals(base.width to base.height, red.width to red.height)
        for (y in 0 until base.height) for (x in 0 until base.width) {
            val b = base.getRGB(x, y)
            // The base's red channel stands for its grey level; red keeps the grey while green and
            // blue become grey * 0x55 / 255 with integer division, so grey 128 gives 42.
            val grey = (b shr 16) and 0xFF
            val gb = grey * 0x55 / 255 // red is FF5555
            assertEquals((b and 0xFF000000.toInt()) or (grey shl 16) or (gb shl 8) or gb, red.getRGB(x, y), "pixel $x,$y")
        }
    }

    @Test
    fun `generatepack rebuilds the pack and says autohost serves it`() {
        // Deleting the zip first means the existence check at the end proves generatepack wrote a
        // new one.
        Files.delete(host.dir.resolve("polymer/resource_pack.zip"))
        // GenUser joins after the rebuild, so the offer line shows autohost serving the rebuilt
        // file to a new connection.
        val out = host.run("join GenAdmin op", "GenAdmin /cosmetics generatepack", "join GenUser")
        assertTrue(out.contains("feedback -> GenAdmin: Rebuilt resource pack at polymer/resource_pack.zip. polymer-autohost will serve it on the next connect."))
        assertTrue(out.any { it.startsWith("resource pack offered -> GenUser: polymer/resource_pack.zip sha1=") })
        assertTrue(Files.exists(host.dir.resolve("polymer/resource_pack.zip")))
    }

    @Test
    fun `reload picks up new, edited and removed files and rebuilds the pack`() {
        val dir = cfg.resolve("cosmetics")
        // Adds a new hat, switches glow_gold from gold to blue and deletes giratina_arms, covering
        // new, edited and removed definitions in one reload.
        dir.resolve("hats/reload_cap.json").writeText(
            """{"id":"reload_cap","type":"HAT","display_name":"Reload Cap","model":"dex_cosmetics:hats/reload_cap","texture":"dex_cosmetics:hats/cap"}""",
        )
        val glowGold = dir.resolve("effects/glow_gold.json")
        glowGold.writeText(Files.readString(glowGold).replace("\"gold\"", "\"blue\""))
        Files.delete(dir.resolve("back/giratina_arms.json"))

        val out = host.run("join ReloadAdmin op", "ReloadAdmin /cosmetics reload")
        val reg = DexCosmetics.registry
        assertTrue(out.any { it.startsWith("feedback -> ReloadAdmin: Reloaded ${reg.size()} cosmetics and rebuilt resource pack.") })
        assertNotNull(reg.get("reload_cap"))
        assertNull(reg.get("giratina_arms"))
        assertEquals(class_124.BLUE, ((reg.get("glow_gold") as EffectCosmetic).effect as EffectCosmetic.Effect.Glow).outlineFormatting)

        // Read again after the command so the checks are on the rebuilt zip, where the removed
        // cosmetic's model is gone and the new hat has a leather override.
        val rebuilt = readPack(host.dir)
        assertTrue("assets/dex_cosmetics/models/hats/reload_cap.json" in rebuilt)
        assertFalse("assets/dex_cosmetics/models/back/giratina_arms.json" in rebuilt)
        val leather = rebuilt.json("assets/minecraft/models/item/leather.json").getAsJsonArray("overrides")
        assertTrue(leather.any { it.asJsonObject["model"].asString == "dex_cosmetics:hats/reload_cap" })
    }

    @Test
    fun `the loader skips bad files with a warning, reads json5 and maps glow colours`() {
        val dir = cfg.resolve("cosmetics/effects")
        // Defaults every field to a valid value, so each file below breaks only the one field it
        // names.
        fun def(id: String, type: String = "EFFECT", model: String = "dex_cosmetics:effects/$id", texture: String = model, effect: String = "{}") =
            """{"id":"$id","type":"$type","display_name":"$id","model":"$model","texture":"$texture","effect":$effect}"""
        val files = mapOf(
            "bad_type" to def("bad_type", type = "WIZARD"),
            "bad_model" to def("bad_model", model = "Not An Id!"),
            "bad_texture" to def("bad_texture", texture = "bad texture"),
            "bad_style" to def("bad_style", effect = """{"kind":"particle","particle":{"style":"zigzag"}}"""),
            "bad_particle" to def("bad_particle", effect = """{"kind":"particle","particle":{"style":"halo","particle_type":"minecraft:nope"}}"""),
            "no_style" to def("no_style", effect = """{"kind":"particle","particle":{"commands":[" "]}}"""),
            "bad_snow" to def("bad_snow", effect = """{"kind":"snowstorm","snowstorm":{"particle_id":"Bad Id"}}"""),
            "glow_hex" to def("glow_hex", effect = """{"kind":"glow","glow":{"color":"#FF5050"}}"""),
        )
        for ((name, text) in files) dir.resolve("$name.json").writeText(text)
        dir.resolve("broken.json").writeText("this is not json [")
        // JSON5 accepts the leading comment, unquoted keys and single-quoted strings, none of
        // which plain JSON would.
        dir.resolve("halo5.json5").writeText(
            "// a json5 file\n{id: 'halo5', type: 'EFFECT', display_name: 'Halo', model: 'dex_cosmetics:effects/halo5', " +
                "texture: 'dex_cosmetics:effects/halo5', effect: {kind: 'particle', particle: {style: 'halo', particle_type: 'minecraft:flame'}}}",
        )

        // Captured across the join and reload, so every warning of this load lands in one string.
        val log = modLog { host.run("join LoaderAdmin op", "LoaderAdmin /cosmetics reload") }
        val reg = DexCosmetics.registry
        // None of the bad definitions, nor broken, reaches the registry; glow_hex is the one valid
        // new file and is checked below.
        for (id in files.keys.filter { it != "glow_hex" } + "broken") assertNull(reg.get(id), id)
        for (warning in listOf(
            "Unknown cosmetic type 'WIZARD'", "Skipped cosmetic file (build returned null): bad_model.json",
            "Skipped cosmetic file (build returned null): bad_texture.json", "has unknown style 'zigzag'",
            "has unsupported particle_type 'minecraft:nope'", "'no_style' has neither a `style` nor a `command`/`commands`",
            "Invalid snowstorm particle_id 'Bad Id'", "Failed to load cosmetic: broken.json",
        )) assertTrue(warning in log, warning)

        val halo = (reg.get("halo5") as EffectCosmetic).effect as EffectCosmetic.Effect.Particle.Style
        assertEquals(EffectCosmetic.StyleType.HALO, halo.style)
        // A hex colour keeps its exact RGB, 0xFF5050, with RED as the outline formatting.
        assertEquals(EffectCosmetic.Effect.Glow(0xFF5050, class_124.RED), (reg.get("glow_hex") as EffectCosmetic).effect)
        // A named colour maps to its formatting's RGB, here DARK_AQUA with 0x00AAAA.
        assertEquals(EffectCosmetic.Effect.Glow(0x00AAAA, class_124.DARK_AQUA), (reg.get("glow_dark_aqua") as EffectCosmetic).effect)
    }
}

/** `resource_pack_mode: manual`: autohost is stopped and disabled, and no pack is offered. */
class PackManualModeTest {
    companion object {
        /**
         * Manual mode is set before start-up, so autohost is already replaced when the test runs.
         */
        val host = Host(dir = runWithConfig("""{"resource_pack_mode": "manual"}"""))
    }

    @Test
    fun `manual mode replaces the provider, disables autohost and offers no pack`() {
        assertTrue(AutoHost.provider === EmptyProvider.INSTANCE)
        assertFalse(AutoHost.config.enabled)
        val out = host.run("join Manual op", "Manual /cosmetics generatepack")
        assertFalse(out.any { it.startsWith("resource pack offered") })
        assertTrue(out.any { it.startsWith("feedback -> Manual: Rebuilt resource pack at polymer/resource_pack.zip. Hosted externally") })
        assertTrue(Files.exists(host.dir.resolve("polymer/resource_pack.zip")))
    }
}

/** An unknown `resource_pack_mode` warns and acts as auto. */
class PackUnknownModeTest {
    companion object {
        /**
         * lateinit because host is assigned inside the block whose captured output becomes log, so
         * the start-up warning is caught.
         */
        lateinit var host: Host
        val log = modLog {
            host = Host(dir = runWithConfig("""{"resource_pack_mode": "carrier-pigeon"}"""))
        }
    }

    @Test
    fun `an unknown mode warns and still offers the pack`() {
        assertTrue("Unknown resource_pack_mode 'carrier-pigeon'; falling back to 'auto'." in log, log)
        // Falling back to auto leaves autohost enabled and the pack offered on join.
        assertTrue(AutoHost.config.enabled)
        assertTrue(host.run("join Pigeon").any { it.startsWith("resource pack offered -> Pigeon: polymer/resource_pack.zip sha1=") })
    }
}
