/*
 * Drives the cosmetics menu, its carousel and the browsers through console lines on one shared
 * Host, checking the screens, sounds, slots and packets each click or tick prints. The menu title
 * ends in a glyph per state: one rest glyph per ring category, then eight right-cycle frames per
 * category, then eight left-cycle frames per category, so expected code points follow from the
 * ring's order and size. Arrow clicks start a TransitionGui that advances a frame per tick before
 * the neighbour opens.
 */
package dex.cosmetics

import dex.cosmetics.cosmetic.Cosmetic
import dex.cosmetics.cosmetic.CosmeticType
import dex.cosmetics.gui.CosmeticBrowserGui
import dex.cosmetics.gui.ItemSkinBrowserGui
import dex.cosmetics.gui.MenuGlyphs
import dex.cosmetics.gui.MenuRing
import dex.cosmetics.gui.TransitionGui
import dex.cosmetics.polymer.AppliedSkinComponent
import eu.pb4.sgui.api.gui.SimpleGui
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The cosmetics menu (MenuPageGui), its carousel (TransitionGui, MenuRing, MenuGlyphs) and the browsers. */
class MenuTest {
    companion object {
        val host = Host()

        /** The GUI whose screen the player has open. */
        fun screen(name: String): SimpleGui = (host.example.player(name).field_7512 as SimpleGui.Handler).gui

        fun equipped(name: String, type: CosmeticType): String? =
            DexCosmetics.playerData.get(host.example.player(name).method_5667())!!.equipped.get(type)

        fun assertContains(lines: List<String>, line: String) = assertTrue(line in lines) { "no \"$line\" in $lines" }

        /**
         * Slot lines are printed indented by two spaces, so this prefix match tells whether a slot
         * holds an item.
         */
        fun hasSlot(lines: List<String>, slot: Int) = lines.any { it.startsWith("  slot $slot:") }

        const val MENU = "[dex_cosmetics:menu] U+E103"
        const val CLICK = "minecraft:ui.button.click master 0.40 1.00"
    }

    @Test
    fun `cosmetics opens the menu on the focus category, not from the console`() {
        val out = host.run("join Ann", "Ann /cosmetics", "/cosmetics")
        // With four categories the rest glyphs are U+E300 to U+E303, one per index, so HAT rests
        // on U+E301.
        assertContains(out, "screen open -> Ann: $MENU U+E301")   // HAT is index 1 of ITEM, HAT, BACK, EFFECT
        assertContains(out, "error -> Server: Only players may open the cosmetics GUI.")
    }

    @Test
    fun `arrows play eight frames a tick apart, then open the neighbour, wrapping both ways`() {
        host.run("join Ben", "Ben /cosmetics")
        val click = host.run("click Ben 18")                   // left arrow: cycle right, frames of HAT (index 1)
        // Right-cycle frames start after the four rest glyphs at U+E304, eight per category, so
        // HAT's are U+E30C to U+E313; the first shows at once, after the click sound.
        assertEquals(listOf("sound -> Ben: $CLICK", "screen open -> Ben: $MENU U+E30C"), click)
        val transition = screen("Ben")
        assertInstanceOf(TransitionGui::class.java, transition)
        assertEquals(emptyList<String>(), host.run("click Ben 13"))      // clicks swallowed
        assertFalse(transition.playerClose())                    // the player cannot close it
        assertTrue(transition.isOpen)
        val frames = (0xE30D..0xE313).map { "screen refresh -> Ben: $MENU U+%04X".format(it) }
        // Ticks one to seven each refresh to the next frame, U+E30D through U+E313; the eighth
        // replaces the transition with the rest screen of the category cycled to.
        assertEquals(frames, (1..7).flatMap { host.run("tick") })
        assertEquals("screen open -> Ben: $MENU U+E300", host.run("tick").first())   // ITEM

        host.run("click Ben 19")
        assertContains(host.run("tick 8"), "screen open -> Ben: $MENU U+E303")   // wraps to EFFECT
        // Left frames follow all 32 right frames from U+E324, so EFFECT at index 3 starts at
        // U+E324 + 24 = U+E33C; cycling left from the last index wraps to 0.
        assertContains(host.run("click Ben 34"), "screen open -> Ben: $MENU U+E33C")  // cycle left, frames of EFFECT
        assertContains(host.run("tick 8"), "screen open -> Ben: $MENU U+E300")   // wraps back to ITEM
    }

    @Test
    fun `centre slots open the focused category's browser, ITEM the item skin browser`() {
        host.run("join Cal", "Cal /cosmetics")
        assertContains(host.run("click Cal 40"), "screen open -> Cal: [dex_cosmetics:gui] U+E103 U+E002")
        assertEquals(CosmeticType.HAT, assertInstanceOf(CosmeticBrowserGui::class.java, screen("Cal")).cosmeticType)
        // 51 returns to the menu, 27 cycles from HAT to ITEM and eight ticks finish the
        // transition, so the next centre click lands on ITEM.
        host.run("click Cal 51", "click Cal 27", "tick 8")
        assertContains(host.run("click Cal 12"), "screen open -> Cal: [dex_cosmetics:gui] U+E103 U+E005")
        assertInstanceOf(ItemSkinBrowserGui::class.java, screen("Cal"))
    }

    @Test
    fun `browser equips, unequips, filters, refuses what is not owned and goes back`() {
        host.run("join Dan", "/cosmetics give Dan pikachu_hat", "Dan /cosmetics")
        val open = host.run("click Dan 13")
        assertContains(open, "  slot 0: Pikachu Hat | A cap with Pikachu's ears and cheeks.")
        assertFalse(listOf(45, 46, 52, 53).any { hasSlot(open, it) })   // a single page: no page arrows

        val equip = host.run("click Dan 0")
        assertEquals("sound -> Dan: $CLICK", equip.first())
        assertEquals("pikachu_hat", equipped("Dan", CosmeticType.HAT))
        assertTrue(equip.any { it.startsWith("packet -> Dan: Equipment(") && "Pikachu Hat" in it })   // ticker synced
        assertContains(equip, "  slot 49: Equipped: Pikachu Hat | A cap with Pikachu's ears and cheeks. | Click to unequip")
        // Clicking the equipped cosmetic again, or the slot 49 display, unequips; the next line
        // re-equips first so the display has something to clear.
        host.run("click Dan 0")                                  // the equipped one unequips
        assertNull(equipped("Dan", CosmeticType.HAT))
        host.run("click Dan 0", "click Dan 49")                  // so does the equipped display
        assertNull(equipped("Dan", CosmeticType.HAT))
        assertEquals(emptyList<String>(), host.run("click Dan 53"))      // empty slot: no sound

        assertContains(host.run("click Dan 47"), "  slot 47: Showing: Owned Only | Click to show all cosmetics")
        assertContains(host.run("click Dan 51"), "screen open -> Dan: $MENU U+E301")

        // Slot 25 cycles the other way, two steps from HAT to EFFECT, each needing eight ticks
        // before the next click reaches the menu.
        host.run("click Dan 25", "tick 8", "click Dan 25", "tick 8")   // HAT -> BACK -> EFFECT
        // The browser reopens showing all cosmetics, so the owned-only toggle from before does not
        // carry over and the unowned glow appears Locked.
        assertContains(host.run("click Dan 13"), "  slot 0: Aqua Glow | Makes you glow aqua. | Locked")
        assertEquals(
            listOf("sound -> Dan: $CLICK", "message -> Dan: You don't own this cosmetic."),
            host.run("click Dan 0"),
        )
        assertContains(host.run("click Dan 51"), "screen open -> Dan: $MENU U+E303")   // back, focused on EFFECT
    }

    @Test
    fun `item skin browser applies an owned skin to a compatible held item only`() {
        host.run("join Eve", "/cosmetics give Eve giratina_sword", "Eve /cosmetics", "click Eve 18", "tick 8", "click Eve 13")
        val hold = "message -> Eve: Hold a compatible item to apply this skin."
        // An empty hand and a stick get the same refusal: a skin applies only to an item it is
        // made for.
        assertContains(host.run("click Eve 0"), hold)            // empty hand
        assertContains(host.run("hold Eve minecraft:stick", "click Eve 0"), hold)
        assertContains(host.run("hold Eve minecraft:diamond_sword", "click Eve 0"), "message -> Eve: Applied skin: Giratina Sword")
        assertEquals("giratina_sword", AppliedSkinComponent.read(host.example.player("Eve").method_6047()))
        // After the take, going back and reopening rebuilds the browser, and the same slot now
        // meets the ownership check.
        host.run("/cosmetics take Eve giratina_sword", "click Eve 51", "click Eve 13")   // reopened on what Eve owns now
        assertContains(host.run("click Eve 0"), "message -> Eve: You don't own this skin.")
    }

    /** The ring [MenuRing.fromConfig] builds from these settings; the started config is put back after. */
    private fun ringOf(categories: Map<String, Boolean>, focus: String): MenuRing {
        // Reflection writes DexCosmetics' static config field; the finally block restores the
        // started config even if fromConfig throws, so later tests see the original ring.
        val field = DexCosmetics::class.java.getDeclaredField("config").apply { isAccessible = true }
        val saved = DexCosmetics.config
        field.set(null, saved.copy(menuCategories = categories, menuFocus = focus))
        try {
            return MenuRing.fromConfig()
        } finally {
            field.set(null, saved)
        }
    }

    @Test
    fun `menu ring follows the config and wraps`() {
        // Categories keep the map's order, drop the unknown key and the disabled HAT, and map BACK
        // and ITEM to BACKPACK and ITEM_SKIN; the focus "item" matches regardless of case, giving
        // index 2.
        val ring = ringOf(linkedMapOf("EFFECT" to true, "bogus" to true, "HAT" to false, "BACK" to true, "ITEM" to true), "item")
        assertEquals(listOf(CosmeticType.EFFECT, CosmeticType.BACKPACK, CosmeticType.ITEM_SKIN), ring.categories)
        assertEquals(2, ring.defaultFocus)
        assertEquals(CosmeticType.ITEM_SKIN, ring.left(0))
        assertEquals(CosmeticType.EFFECT, ring.right(2))
        // Neighbours wrap modulo the ring size: twoLeft(0) is -2 mod 3 = 1, afterCycleRight(0) is
        // -1 mod 3 = 2 and afterCycleLeft(2) is 3 mod 3 = 0.
        assertEquals(CosmeticType.BACKPACK, ring.twoLeft(0))
        assertEquals(2, ring.afterCycleRight(0))
        assertEquals(0, ring.afterCycleLeft(2))

        // With no category enabled the ring falls back to every type in declaration order, and an
        // unknown focus gives index 0.
        val all = ringOf(mapOf("HAT" to false, "ITEM" to false), "nope")
        assertEquals(CosmeticType.entries.toList(), all.categories)
        assertEquals(0, all.defaultFocus)
    }

    @Test
    fun `menu glyphs are rest glyphs, then right frames, then left frames`() {
        val glyphs = MenuGlyphs(ringOf(mapOf("HAT" to true, "BACK" to true, "EFFECT" to true), "HAT"))
        assertEquals(0xE302, glyphs.rest(2).codePointAt(0))
        // Three categories: rest glyphs U+E300 to U+E302, right frames from U+E303 at eight per
        // index (index 2 at U+E303 + 16), and left frames from U+E31B, after all 24 right ones.
        assertEquals(0xE303, glyphs.cycleRight(0, 0).codePointAt(0))
        assertEquals((0xE313..0xE31A).toList(), glyphs.cycleRightFrames(2).map { it.codePointAt(0) })
        assertEquals(0xE31B, glyphs.cycleLeft(0, 0).codePointAt(0))
        assertEquals((0xE32B..0xE332).toList(), glyphs.cycleLeftFrames(2).map { it.codePointAt(0) })
    }

    @Test
    fun `browser pages 27 at a time and the star shows only owned ones`() {
        for (i in 1..60) DexCosmetics.registry.register(object : Cosmetic() {
            override val id = "balloon_%02d".format(i)
            override val type = CosmeticType.BALLOON
            override val displayName = "Balloon %02d".format(i)
            override val description = emptyList<String>()
            override val modelId = DexCosmetics.id("balloons/$id")
            override val textureId = modelId
            override val modelParent = modelId
        })
        host.run("join Fay", "/cosmetics give Fay balloon_45")
        val from = host.out.size
        // Built and opened directly because BALLOON is not in this menu's ring; the lines it
        // prints are sliced from host.out by hand.
        CosmeticBrowserGui(host.example.player("Fay"), CosmeticType.BALLOON).apply { refresh(); open() }
        val first = host.out.subList(from, host.out.size).toList()
        assertTrue(first[0].endsWith("U+E016"))                  // first page: right arrow glyph
        // At 27 per page, 60 balloons make pages of 27, 27 and 6: balloons 1 to 27, 28 to 54 and
        // 55 to 60.
        assertContains(first, "  slot 0: Balloon 01 | Locked")
        assertContains(first, "  slot 26: Balloon 27 | Locked")
        // Arrow slots appear only where there is a page to move to: the first page has 52 and 53
        // but neither 45 nor 46.
        assertTrue(hasSlot(first, 52) && hasSlot(first, 53) && !hasSlot(first, 45) && !hasSlot(first, 46))

        val middle = host.run("click Fay 53")
        assertTrue(middle[1].endsWith("U+E017"))                 // both arrows
        assertContains(middle, "  slot 0: Balloon 28 | Locked")
        assertTrue(hasSlot(middle, 45) && hasSlot(middle, 52))

        val last = host.run("click Fay 52")
        assertTrue(last[1].endsWith("U+E018"))                   // left arrow
        // The last page holds balloons 55 to 60 in slots 0 to 5, so slot 6 is empty.
        assertContains(last, "  slot 5: Balloon 60 | Locked")
        assertTrue(hasSlot(last, 46) && !hasSlot(last, 6) && !hasSlot(last, 52))
        assertContains(host.run("click Fay 45"), "  slot 0: Balloon 28 | Locked")

        // Filtering to owned leaves balloon_45 alone: one page, no arrows, and no Locked mark.
        val owned = host.run("click Fay 47")
        assertTrue(owned[1].endsWith("U+E015"))                  // a single page
        assertContains(owned, "  slot 0: Balloon 45")
        assertFalse(hasSlot(owned, 1) || hasSlot(owned, 45) || hasSlot(owned, 52))
    }
}
