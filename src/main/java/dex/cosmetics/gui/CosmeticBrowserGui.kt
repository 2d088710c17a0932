/*
 * Builds a paged chest menu listing the cosmetics of one type and lets the player equip or unequip
 * them. The init block sets only a placeholder title; slots are filled by refresh, which rereads
 * the registry and the player's data and rebuilds the whole view. Every callback changes page,
 * ownedOnly or the equipped cosmetic, then calls refresh again. Equip changes always go to player
 * data first and to the ticker second. The back button closes this menu and then opens MenuPageGui
 * for the same type.
 */
package dex.cosmetics.gui

import dex.cosmetics.DexCosmetics
import dex.cosmetics.cosmetic.Cosmetic
import dex.cosmetics.cosmetic.CosmeticType
import dex.cosmetics.util.Texts
import eu.pb4.sgui.api.ClickType
import eu.pb4.sgui.api.elements.GuiElement
import eu.pb4.sgui.api.elements.GuiElementInterface
import eu.pb4.sgui.api.gui.SimpleGui
import net.minecraft.class_1713
import net.minecraft.class_3222
import net.minecraft.class_3917

/**
 * Grid browser for cosmetics of a single type on a 6-row chest. Top three rows
 * show cosmetics (paginated, 27 per page); bottom row holds nav + filter +
 * equipped display + back.
 *
 * Clicking a cosmetic:
 *   - If you don't own it: tells the player they don't own it.
 *   - If you own it: equips it and syncs the ticker.
 *   - If it's already equipped: unequips it.
 */
open class CosmeticBrowserGui(
    player: class_3222,
    val cosmeticType: CosmeticType,
) : SimpleGui(class_3917.field_17327, player, false) {

    // Bottom-row control slots; open so subclasses can use their own layout.
    protected open val filterSlot: Int = 47
    /**
     * Slots 45–53 form the bottom row of the 54-slot chest; the grid uses 0–26.
     */
    protected open val equippedSlot: Int = 49
    protected open val backToMainSlot: Int = 51
    protected open val prevSlots: List<Int> = listOf(45, 46)
    protected open val nextSlots: List<Int> = listOf(52, 53)

    /**
     * refresh clamps this into the valid page range before use.
     */
    protected var page: Int = 0
    protected var ownedOnly: Boolean = false

    /** Title glyph for the current page (single / first / middle / last).
     *  Subclasses may override to use their own glyphs. */
    protected open fun titleGlyph(currentPage: Int, totalPages: Int): String {
        // With 3 pages, page 0 gets the right-arrow glyph, page 1 both arrows and page 2 the left
        // arrow, matching which nav elements refresh places.
        val variants = variantsForType(cosmeticType)
        return when {
            totalPages <= 1        -> variants.base
            currentPage == 0       -> variants.right
            currentPage == totalPages - 1 -> variants.left
            else                   -> variants.both
        }
    }

    /** Overridable for type-specific nav elements. */
    protected open fun makePrevElement(onClick: () -> Unit): GuiElement = GuiIcons.invisibleClickable(onClick)
    protected open fun makeNextElement(onClick: () -> Unit): GuiElement = GuiIcons.invisibleClickable(onClick)

    private data class Variants(
        val base: String,
        val right: String,
        val both: String,
        val left: String,
    )

    /**
     * The when has no else branch, so each new CosmeticType needs its own case here.
     */
    private fun variantsForType(type: CosmeticType): Variants = when (type) {
        CosmeticType.HAT -> Variants(
            GuiBackground.Glyph.HATS,
            GuiBackground.Glyph.HATS_RIGHT_ARROW,
            GuiBackground.Glyph.HATS_BOTH_ARROWS,
            GuiBackground.Glyph.HATS_LEFT_ARROW,
        )
        CosmeticType.ITEM_SKIN -> Variants(
            GuiBackground.Glyph.ITEMS,
            GuiBackground.Glyph.ITEMS_RIGHT_ARROW,
            GuiBackground.Glyph.ITEMS_BOTH_ARROWS,
            GuiBackground.Glyph.ITEMS_LEFT_ARROW,
        )
        CosmeticType.EFFECT -> Variants(
            GuiBackground.Glyph.EFFECTS,
            GuiBackground.Glyph.EFFECTS_RIGHT_ARROW,
            GuiBackground.Glyph.EFFECTS_BOTH_ARROWS,
            GuiBackground.Glyph.EFFECTS_LEFT_ARROW,
        )
        CosmeticType.BACKPACK -> Variants(
            GuiBackground.Glyph.BACK,
            GuiBackground.Glyph.BACK_RIGHT_ARROW,
            GuiBackground.Glyph.BACK_BOTH_ARROWS,
            GuiBackground.Glyph.BACK_LEFT_ARROW,
        )
        CosmeticType.BALLOON -> Variants(
            GuiBackground.Glyph.BALLOONS,
            GuiBackground.Glyph.BALLOONS_RIGHT_ARROW,
            GuiBackground.Glyph.BALLOONS_BOTH_ARROWS,
            GuiBackground.Glyph.BALLOONS_LEFT_ARROW,
        )
        CosmeticType.POKEMON -> Variants(
            GuiBackground.Glyph.POKEMON,
            GuiBackground.Glyph.POKEMON_RIGHT_ARROW,
            GuiBackground.Glyph.POKEMON_BOTH_ARROWS,
            GuiBackground.Glyph.POKEMON_LEFT_ARROW,
        )
    }

    init {
        // One page is assumed, so this shows the base glyph until refresh computes the real count.
        title = GuiBackground.imageOnly(titleGlyph(0, 1))
    }

    protected open fun cosmetics(): List<Cosmetic> {
        // Sorting by display name keeps page contents stable between refreshes.
        val all = DexCosmetics.registry.ofType(cosmeticType).sortedBy { it.displayName }
        if (!ownedOnly) return all
        // When the owned filter is on and no player data is loaded, the list is empty.
        val data = DexCosmetics.playerData.get(player.method_5667()) ?: return emptyList()
        return all.filter { data.owns(it.id) }
    }

    open fun refresh() {
        // Nav, equipped and grid slots are set only conditionally, so clearing first stops icons
        // from an earlier page lingering.
        for (i in 0 until size) clearSlot(i)

        val items = cosmetics()
        // This is ceiling division with a floor of one: 0 items give 1 page, and 28 items give
        // (28+26)/27 = 2.
        val pages = maxOf(1, (items.size + PAGE_SIZE - 1) / PAGE_SIZE)
        // Clamping matters after the filter shrinks the list below the current page.
        page = page.coerceIn(0, pages - 1)
        title = GuiBackground.imageOnly(titleGlyph(page, pages))

        val from = page * PAGE_SIZE
        // On page 1 with 28 items, from is 27 and to is 28, so one icon is shown.
        val to = minOf(from + PAGE_SIZE, items.size)

        val data = DexCosmetics.playerData.get(player.method_5667())
        val currentlyEquippedId = data?.equipped?.get(cosmeticType)

        // Row 6 (bottom): filter toggle, back, next/prev
        setSlot(filterSlot, GuiIcons.filterToggle(ownedOnly).setCallback { _, _, _, _ ->
            ownedOnly = !ownedOnly
            // Toggling the filter returns to the first page.
            page = 0
            refresh()
        })

        // Cosmetic grid (rows 1-3 = slots 0..26)
        for (i in 0 until (to - from)) {
            val c = items[from + i]
            val owned = data?.owns(c.id) ?: false
            val isEquipped = currentlyEquippedId == c.id
            // owned and isEquipped are captured when the icon is built; each click refreshes, so
            // the next icons capture current values.
            setSlot(GRID_START + i, GuiIcons.cosmeticIcon(c, owned, isEquipped).setCallback { _, _, _, _ ->
                handleClick(c, owned, isEquipped)
            })
        }

        if (page > 0) {
            val prevElem = makePrevElement { page--; refresh() }
            for (slot in prevSlots) setSlot(slot, prevElem)
        }

        // Currently-equipped cosmetic gets the big display (click to unequip); with nothing
        // equipped, every type except item skins shows an empty placeholder instead.
        val equippedCosmetic = currentlyEquippedId?.let { DexCosmetics.registry.get(it) }
        if (equippedCosmetic != null) {
            setSlot(equippedSlot, GuiIcons.equippedDisplay(equippedCosmetic).setCallback { _, _, _, _ ->
                DexCosmetics.playerData.equip(player.method_5667(), cosmeticType, null)
                // The ticker syncs only after player data changes, so it reads the new state.
                DexCosmetics.ticker.syncFromEquipped(player)
                refresh()
            })
        } else if (cosmeticType != CosmeticType.ITEM_SKIN) {
            setSlot(equippedSlot, GuiIcons.equippedSlotEmpty(cosmeticType))
        }

        // The next control appears only while items remain beyond this page.
        if (to < items.size) {
            val nextElem = makeNextElement { page++; refresh() }
            for (slot in nextSlots) setSlot(slot, nextElem)
        }

        setSlot(backToMainSlot, GuiIcons.back().setCallback { _, _, _, _ ->
            close(true)
            // This menu closes before the type's menu page opens.
            MenuPageGui.openFocused(player, cosmeticType)
        })
    }

    override fun onClick(index: Int, type: ClickType, action: class_1713, element: GuiElementInterface?): Boolean {
        // The click sound plays only when an element exists in the clicked slot; handling is still
        // left to SimpleGui.
        if (element != null) GuiSounds.playClick(player)
        return super.onClick(index, type, action, element)
    }

    protected open fun handleClick(cosmetic: Cosmetic, owned: Boolean, equipped: Boolean) {
        if (!owned) {
            player.method_7353(Texts.mm("<red>You don't own this cosmetic.</red>"), false)
            return
        }
        // Clicking an equipped cosmetic unequips it, and any other owned one replaces the current
        // choice.
        val target = if (equipped) null else cosmetic.id
        DexCosmetics.playerData.equip(player.method_5667(), cosmetic.type, target)
        DexCosmetics.ticker.syncFromEquipped(player)
        refresh()
    }

    companion object {
        const val GRID_START = 0
        /**
         * Fills slots 0–26, starting at GRID_START.
         */
        const val PAGE_SIZE = 27   // rows 1-3 on a 9x6 chest
    }
}
