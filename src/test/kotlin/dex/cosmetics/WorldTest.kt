/*
 * Runs the mod on a shared Host with Cobblemon present and skin renaming on, and a second Host
 * with neither. It checks what players see: equipment and slot packets, armour stands riding
 * players, particle commands, glow teams and held item stacks. Tests either drive scripted lines
 * through host.run, using the lines it returns, or call mod objects directly and capture output
 * with printed. equip changes player data only, so a test must tick or call
 * ticker.syncFromEquipped before the world shows it. quitAll runs after every test so the next one
 * starts with nobody online, while the registry and scoreboard carry over between tests.
 */
package dex.cosmetics

import com.google.gson.JsonParser
import dex.cosmetics.cosmetic.CosmeticType
import dex.cosmetics.cosmetic.types.EffectCosmetic
import dex.cosmetics.cosmetic.types.EffectCosmetic.Effect.Particle.Style
import dex.cosmetics.cosmetic.types.EffectCosmetic.StyleType
import dex.cosmetics.cosmetic.types.ItemSkinCosmetic
import dex.cosmetics.polymer.AppliedSkinComponent
import dex.cosmetics.polymer.CosmeticItems
import dex.cosmetics.render.EffectApplier
import dex.cosmetics.render.GlowTeamManager
import dex.cosmetics.render.HatEquipmentBroadcaster
import eu.pb4.polymer.core.api.item.PolymerItemUtils
import net.minecraft.*
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.objectweb.asm.ClassReader
import org.objectweb.asm.Type
import org.objectweb.asm.tree.ClassNode
import org.spongepowered.asm.mixin.Shadow
import org.spongepowered.asm.mixin.injection.Inject
import java.nio.file.Files

/** The lines the host printed while [block] called the mod directly. */
fun Host.printed(block: () -> Unit): List<String> = out.size.let { from -> block(); out.drop(from) }

/**
 * The `!!` throws when method_12829 gives null for a malformed id.
 */
fun item(id: String) = class_1799(class_7923.field_41178.method_10223(class_2960.method_12829(id)!!))

/** Grants and equips [id] in the player's data only: the ticker shows it at its next sync. */
fun equip(player: class_3222, type: CosmeticType, id: String) {
    DexCosmetics.playerData.grant(player.method_5667(), id)
    DexCosmetics.playerData.equip(player.method_5667(), type, id)
}

/** Equipped cosmetics in the world, and skinned items as clients see them (with Cobblemon, skin renaming on). */
class WorldTest {
    companion object {
        /**
         * The config file is written before the host starts, so the start finds renaming already
         * on.
         */
        val host = Host(setOf("cobblemon"), Files.createTempDirectory("dex-run").also {
            Files.createDirectories(it.resolve("config/dex_cosmetics"))
            Files.writeString(it.resolve("config/dex_cosmetics/config.json"), """{"rename_item_to_skin_name": true}""")
        })

        /**
         * Written into the effects folder the start created, then loaded by /cosmetics reload. Its
         * numbers (interval 5, count 3, radius 1, offset_y 2) are what the effect applier test
         * traces.
         */
        init { // a dust cosmetic of our own, loaded as an admin would
            Files.writeString(host.dir.resolve("config/dex_cosmetics/cosmetics/effects/zz_dust.json"), """{"id": "zz_dust",
                "type": "EFFECT", "display_name": "Zz Dust", "model": "dex_cosmetics:effects/zz_dust", "texture": "dex_cosmetics:effects/zz_dust",
                "effect": {"particle": {"interval_ticks": 5, "style": "point", "particle_type": "minecraft:dust", "color": "#00FF00", "count": 3, "radius": 1.0, "offset_y": 2.0}}}""")
            host.run("/cosmetics reload")
        }

        fun player(name: String) = host.example.player(name)
        fun id(name: String) = player(name).method_5628()
        fun icon(id: String) = CosmeticItems.iconStack(DexCosmetics.registry.get(id)!!).toString()
        /**
         * single() fails unless the player has exactly one passenger, the back stand.
         */
        fun stand(name: String) = player(name).passengers.single().method_5628()

        /** Opens the menu, turns the ring by [arrow] clicks (25 right, 28 left), opens the browser and clicks [slot]. */
        fun browse(name: String, slot: Int, vararg arrow: Int) =
            host.run("$name /cosmetics", *arrow.flatMap { listOf("click $name $it", "tick 8") }.toTypedArray(),
                "click $name 13", "click $name $slot")
    }

    @AfterEach
    fun quitAll() {
        // Every player still online is quit, so equipped state and packets from one test do not
        // leak into the next.
        for (p in host.example.server.method_3760().method_14571()) host.run("quit ${p.method_5820()}")
    }

    @Test
    fun `hat shows to wearer every tick and to others every fourth`() {
        host.run("join Hana op", "join Hugo", "/cosmetics give Hana pikachu_hat", "tick")
        val hat = icon("pikachu_hat")
        val me = id("Hana")
        val equip = browse("Hana", 0)
        // Slot 5 of the player's inventory screen is the helmet slot, where the wearer sees the
        // hat.
        assertTrue(equip.any { it.startsWith("packet -> Hana: SlotUpdate(sync=0,") && it.endsWith("slot=5, $hat)") }, "$equip")
        assertTrue("packet -> Hana: Equipment(#$me, head=$hat)" in equip && "packet -> Hugo: Equipment(#$me, head=$hat)" in equip)
        val ticks = host.run("tick 4")
        // Over 4 ticks the wearer gets 4 equipment packets and the other player gets 1: every tick
        // versus every fourth.
        assertEquals(4, ticks.count { it == "packet -> Hana: Equipment(#$me, head=$hat)" })
        assertEquals(1, ticks.count { it == "packet -> Hugo: Equipment(#$me, head=$hat)" })
        // A player who joins later is sent the hat at once.
        assertTrue("packet -> Hedy: Equipment(#$me, head=$hat)" in host.run("join Hedy"))
        val off = host.run("click Hana 49")
        for (to in listOf("Hana", "Hugo", "Hedy")) assertTrue("packet -> $to: Equipment(#$me, head=minecraft:air)" in off, "$off")
        // The hat is equipped again before quitting so that quitting itself must stop the packets;
        // no line over the next 4 ticks may mention this entity id.
        host.run("click Hana 0", "quit Hana")
        assertTrue(host.run("tick 4").none { "#$me," in it })
    }

    @Test
    fun `back item rides turns and goes`() {
        host.run("join Bea", "/cosmetics give Bea giratina_arms")
        val spawned = browse("Bea", 0, 25)
        val s = stand("Bea")
        assertTrue("ride #$s -> #${id("Bea")}" in spawned)
        // The stand is spawned invisible, as a marker with no base plate, wearing the icon on its
        // head at scale 1.5.
        assertTrue("invisible marker no_base_plate head=${icon("giratina_arms")} scale=1.50" in spawned.single { it.startsWith("spawn #$s armor_stand") })
        // Only the body yaw is set; after one tick both the stand's yaw and its body yaw must
        // follow it to 45.
        player("Bea").field_6283 = 45f
        host.run("tick")
        val entity = player("Bea").passengers.single() as class_1531
        assertTrue(entity.yaw == 45f && entity.field_6283 == 45f)
        assertTrue("remove #$s" in host.run("click Bea 49"))
    }

    @Test
    fun `effects run at their intervals`() {
        host.run("join Eve", "join Eli", "join Ema")
        for (c in listOf("soul_aura", "glow_red", "snowstorm_spark")) host.run("/cosmetics give Eve $c")
        browse("Eve", 15, 25, 25)
        // Two right turns, then slot 15 equips soul_aura; in 10 ticks Eve's only line is a single
        // particle command.
        assertEquals(listOf("command Eve: particle minecraft:soul ~ ~1 ~ 0.3 0.5 0.3 0.01 4"), host.run("tick 10").filter { "Eve" in it })
        assertTrue("team Eve + dex_glow_red" in host.run("click Eve 13"))
        // Glowing lasts 60 ticks, and within 20 ticks it is applied exactly once.
        assertEquals(1, host.run("tick 20").count { it == "effect Eve + minecraft:glowing 60t" })
        val off = host.run("click Eve 14")
        assertTrue("team Eve - dex_glow_red" in off && "effect Eve - minecraft:glowing" in off, "$off")
        // Eve and Eli stay at the spawn point, so only they are near enough to receive the spark.
        player("Ema").x = 40.0 // beyond the broadcast radius
        val spark = "SnowstormParticle(dex_cosmetics:snowstorm_spark at (0.50, 65.00, 0.50))"
        assertEquals(listOf("packet -> Eve: $spark", "packet -> Eli: $spark"), host.run("tick 10").filter { "Snowstorm" in it })
    }

    @Test
    fun `join, respawn and world change re-apply on the next tick, quit clears`() {
        host.run("join Jo")
        // Data-only equips; nothing shows until the tick below applies the glow team and spawns
        // the stand.
        equip(player("Jo"), CosmeticType.HAT, "pikachu_hat")
        equip(player("Jo"), CosmeticType.EFFECT, "glow_red")
        equip(player("Jo"), CosmeticType.BACKPACK, "giratina_arms")
        val first = host.run("tick")
        assertTrue("team Jo + dex_glow_red" in first && first.any { it.startsWith("ride #${stand("Jo")}") }, "$first")
        var s = stand("Jo")
        // Respawning removes the old stand at once; the next tick spawns a new stand and resends
        // the hat.
        assertTrue("remove #$s" in host.run("respawn Jo"))
        val again = host.run("tick")
        val me = id("Jo")
        assertTrue("ride #${stand("Jo")} -> #$me" in again && "packet -> Jo: Equipment(#$me, head=${icon("pikachu_hat")})" in again)
        host.run("world Jo minecraft:the_nether")
        // After a world change the new stand is spawned in the player's new world.
        assertTrue(host.run("tick").any { it.startsWith("spawn #${stand("Jo")}") && "in minecraft:the_nether" in it })
        s = stand("Jo")
        val quit = host.run("quit Jo")
        // Quitting both leaves the glow team and removes the stand, and no packet for the player's
        // entity follows.
        assertTrue("team Jo - dex_glow_red" in quit && "remove #$s" in quit, "$quit")
        assertTrue(host.run("tick 4").none { "#$me," in it })
    }

    @Test
    fun `skinned items as the client sees them`() {
        host.run("join Sam", "/cosmetics give Sam giratina_sword", "hold Sam minecraft:diamond_sword")
        // The expected custom model data is the one registered for this skin on diamond_sword.
        val cmd = CosmeticItems.skinCmdFor("giratina_sword", item("diamond_sword").method_7909())
        assertTrue("held -> Sam: minecraft:diamond_sword{minecraft:custom_data={dex_cosmetics_applied_skin:\"giratina_sword\"}, " +
            "minecraft:custom_model_data=$cmd, minecraft:custom_name=\"Giratina Sword\"}" in browse("Sam", 0, 28))
        // A stick is not a registered base for this skin, so Polymer gives back the stack
        // unchanged and the mod logs that no CMD exists.
        val stick = item("stick").also { AppliedSkinComponent.apply(it, "giratina_sword") }
        val log = modLog { assertEquals(stick.toString(), PolymerItemUtils.getPolymerItemStack(stick, player("Sam")).toString()) }
        assertTrue("no CMD registered for item minecraft:stick" in log, log)
    }

    @Test
    fun `mixin targets exist on the stand-ins`() {
        // Reads the mixin config and checks that each listed mixin's targets have the members it
        // hooks into.
        val json = JsonParser.parseReader(javaClass.getResourceAsStream("/dex_cosmetics.mixins.json")!!.reader()).asJsonObject
        val names = json["mixins"].asJsonArray.map { it.asString }
        assertEquals(setOf("ItemEntityMixin", "ServerPlayNetworkHandlerMixin"), names.toSet())
        for (name in names) {
            val cls = Class.forName(json["package"].asString + "." + name)
            val node = ClassNode().also { ClassReader(cls.name).accept(it, 0) }
            // Mixin's @Mixin annotation is not kept at run time, so it is read from the class
            // bytes with ASM.
            val mixin = node.invisibleAnnotations.single { it.desc == "Lorg/spongepowered/asm/mixin/Mixin;" }
            // ASM stores annotation values as name/value pairs, so index 1 is the value of the
            // first attribute, the target class list.
            val target = Class.forName(((mixin.values[1] as List<*>)[0] as Type).className)
            for (m in cls.declaredMethods) for (method in m.getAnnotation(Inject::class.java)?.method.orEmpty())
                // getMethod throws when no public method with that name and those parameters
                // exists, which fails the test.
                target.getMethod(method, *m.parameterTypes.dropLast(1).toTypedArray()) // the handler ends with its CallbackInfo
            // Each @Shadow field must exist on the target as a public field of the same type.
            for (f in cls.declaredFields.filter { it.isAnnotationPresent(Shadow::class.java) }) assertEquals(f.type, target.getField(f.name).type)
        }
    }

    @Test
    fun `effect applier gates by interval and places each style`() {
        host.run("join Rae")
        val rae = player("Rae")
        val dust = DexCosmetics.registry.get("zz_dust") as EffectCosmetic // green, interval 5, count 3, radius 1, offset y 2
        fun at(time: Long, e: EffectCosmetic.Effect): List<String> {
            (rae.method_37908() as class_3218).time = time
            // Each printed line is cut down to what changes between cases by dropping the fixed
            // green dust prefix and the zero delta and speed suffix.
            return host.printed { EffectApplier.tick(rae, dust.copy(effect = e)) }
                .map { it.substringAfter(" minecraft:dust 0.00 1.00 0.00 1.00 ").removeSuffix(" delta (0.00, 0.00, 0.00) speed 0.00") }
        }
        val point = dust.effect as Style
        fun style(time: Long, s: StyleType, count: Int = 3) = at(time, point.copy(style = s, count = count))
        // Time 11 falls between intervals of 5, so nothing is placed; time 10 places all 3 at the
        // centre, lifted by offset_y 2.
        assertEquals(emptyList<String>(), at(11, point))
        assertEquals(listOf("x3 at (0.50, 66.00, 0.50)"), at(10, point))
        assertEquals(listOf("x3 at (0.50, 66.00, 0.50) delta (0.05, 0.05, 0.05) speed 0.00"), style(10, StyleType.TRAIL))
        // Halo with 4 particles gives one each at radius 1 east, south, west and north of the
        // centre.
        assertEquals(listOf("(1.50, 66.00, 0.50)", "(0.50, 66.00, 1.50)", "(-0.50, 66.00, 0.50)", "(0.50, 66.00, -0.50)").map { "x1 at $it" },
            style(10, StyleType.HALO, 4))
        assertEquals(listOf("x3 at (0.50, 66.00, 1.50)"), style(20, StyleType.ORBIT)) // a quarter round at tick 20 of 80
        val square = style(10, StyleType.SQUARE, 12)
        val v = listOf("-0.50", "0.50", "1.50")
        // Square: a 3x3 grid at -0.5, 0.5 and 1.5 minus the centre gives 8 spots, so 12 particles
        // must cover all 8, with some spots repeated.
        assertTrue(square.size == 12 && square.toSet() == v.flatMap { x -> v.map { z -> "x1 at ($x, 66.00, $z)" } }.toSet() - "x1 at (0.50, 66.00, 0.50)", "$square")
        // command particles: each command as the player at level 4, silently
        val seen = ArrayList<class_2168>()
        // The probe needs level 4 and records the source it ran with.
        host.example.server.method_3734().dispatcher.register(class_2170.method_9247("dexprobe").requires { it.level >= 4 }.executes { seen += it.source; 1 })
        // Time 45 is on the 5-tick interval; an unknown command is still printed and does not stop
        // the list.
        assertEquals(listOf("command Rae: dexprobe", "command Rae: nosuchcommand"),
            at(45, EffectCosmetic.Effect.Particle.Command(5, listOf("dexprobe", "nosuchcommand"))))
        // The commands ran with Rae as the source, and silently.
        assertTrue(seen.single().name == "Rae" && seen.single().silent)
    }

    @Test
    fun `glow team leaves foreign teams alone and moves between colours`() {
        host.run("join Gus", "join Gia")
        val scoreboard = host.example.server.method_3845()
        // Gus is put in a team the mod does not own first; applying glow must then print nothing,
        // leaving him in that team.
        scoreboard.method_1172("Gus", scoreboard.method_1171("dex_test_other"))
        val red = EffectCosmetic.Effect.Glow(0xFF5555, class_124.RED)
        assertEquals(emptyList<String>(), host.printed { GlowTeamManager.apply(player("Gus"), red) })
        GlowTeamManager.apply(player("Gia"), red)
        val blue = EffectCosmetic.Effect.Glow(0x5555FF, class_124.BLUE)
        // Changing colour leaves the old dex_glow team before joining the new one.
        assertEquals(listOf("team Gia - dex_glow_red", "team Gia + dex_glow_blue"), host.printed { GlowTeamManager.apply(player("Gia"), blue) })
    }

    @Test
    fun `back stand parks in each hiding pose and comes back`() {
        // Pia is already sleeping when the stand is equipped, so syncing and ticking must spawn
        // nothing.
        host.run("join Pia", "tick", "pose Pia sleeping")
        equip(player("Pia"), CosmeticType.BACKPACK, "giratina_arms")
        DexCosmetics.ticker.syncFromEquipped(player("Pia"))
        assertTrue(host.run("tick").none { it.startsWith("spawn") })
        for (pose in listOf("swimming", "fall_flying", "sleeping", "spin_attack")) {
            assertTrue(host.run("pose Pia standing", "tick").any { it.startsWith("spawn #${stand("Pia")} armor_stand") }, pose)
            val s = stand("Pia")
            assertTrue("remove #$s" in host.run("pose Pia $pose", "tick"), pose)
            // While the hiding pose lasts, two more ticks must not spawn the stand again.
            assertTrue(host.run("tick 2").none { it.startsWith("spawn") }, pose)
        }
    }

    @Test
    fun `hat refresh and cursor clear go to the wearer only`() {
        host.run("join Wes", "join Wyn")
        equip(player("Wes"), CosmeticType.HAT, "pikachu_hat")
        DexCosmetics.ticker.syncFromEquipped(player("Wes"))
        val refresh = host.printed { HatEquipmentBroadcaster.refreshFor(player("Wes")) }
        // A refresh sends exactly two packets, both to the wearer, the first putting the hat in
        // slot 5.
        assertTrue(refresh.size == 2 && refresh.all { it.startsWith("packet -> Wes: ") } && "slot=5, ${icon("pikachu_hat")})" in refresh[0], "$refresh")
        val cursor = host.printed { HatEquipmentBroadcaster.clearCursorFor(player("Wes")) }
        // The cursor is cleared with sync id -1 and slot -1, carrying an air stack.
        assertTrue(Regex("""packet -> Wes: SlotUpdate\(sync=-1, rev=\d+, slot=-1, minecraft:air\)""").matches(cursor.single()), "$cursor")
        // A player with no hat gets nothing from either call.
        assertEquals(emptyList<String>(), host.printed { HatEquipmentBroadcaster.refreshFor(player("Wyn")); HatEquipmentBroadcaster.clearCursorFor(player("Wyn")) })
    }

    @Test
    fun `item skin matches by id and by tag but not empty`() {
        val byTag = DexCosmetics.registry.get("giratina_sword") as ItemSkinCosmetic
        // giratina_sword matches iron_sword through its tag but not stick.
        assertTrue(byTag.matches(item("iron_sword")) && !byTag.matches(item("stick")))
        val (ids, tags) = ItemSkinCosmetic.parseCompatible(listOf("minecraft:stick", "minecraft:air"))
        val byId = byTag.copy(compatibleItemIds = ids, compatibleTags = tags)
        assertTrue(byId.matches(item("stick")) && !byId.matches(item("iron_sword")))
        // The field_8037 stack is not matched, even though minecraft:air is among the parsed ids.
        assertFalse(byId.matches(class_1799.field_8037))
    }
}

/** Without Cobblemon Snowstorm warns once and sends nothing; skins keep the item's own name when renaming is off. */
class WorldNoCobblemonTest {
    /**
     * A plain Host: no Cobblemon, and a config without renaming.
     */
    companion object { val host = Host() }

    @Test
    fun `snowstorm without cobblemon warns once and sends nothing, a skin without renaming keeps the name`() {
        host.run("join Nia", "hold Nia minecraft:diamond_sword")
        val nia = host.example.player("Nia")
        equip(nia, CosmeticType.EFFECT, "snowstorm_spark")
        DexCosmetics.ticker.syncFromEquipped(nia)
        var lines = emptyList<String>()
        val log = modLog { lines = host.run("tick 30") }
        assertTrue(lines.none { "Snowstorm" in it }, "$lines")
        // Across 30 ticks the missing-Cobblemon warning is logged only once.
        assertEquals(1, log.lines().count { "cobblemon is not installed" in it }, log)
        AppliedSkinComponent.apply(nia.method_6047(), "giratina_sword")
        val held = host.run("tick").single { it.startsWith("held -> Nia") }
        // The skin still sets custom model data, but with renaming off the item keeps its own
        // name.
        assertTrue("custom_model_data" in held && "custom_name" !in held, held)
    }
}
