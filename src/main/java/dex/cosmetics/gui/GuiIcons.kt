/*
 * Builds the sgui element builders that the cosmetic menus share: category and empty-slot icons
 * chosen by CosmeticType, per-cosmetic icons whose name and lore follow the owned and equipped
 * flags, navigation and confirm buttons, and the owned-only filter toggle. Most factories return
 * an unbuilt GuiElementBuilder so callers can still attach callbacks or more lore.
 * invisibleClickable is the exception: it returns a finished GuiElement with its click handler
 * already set. The object holds no state, so the factories can be called in any order.
 */
package dex.cosmetics.gui

import dex.cosmetics.cosmetic.Cosmetic
import dex.cosmetics.cosmetic.CosmeticType
import dex.cosmetics.polymer.CosmeticItems
import dex.cosmetics.polymer.GuiIconItems
import dex.cosmetics.util.Texts
import eu.pb4.sgui.api.elements.GuiElement
import eu.pb4.sgui.api.elements.GuiElementBuilder
import net.minecraft.class_1802
import net.minecraft.class_2561
import net.minecraft.class_3902
import net.minecraft.class_9334

/**
 * Shared GuiElementBuilder factories.
 */
object GuiIcons {

    /**
     * The category icon for each cosmetic type, using plain Minecraft items.
     */
    fun categoryIcon(type: CosmeticType): GuiElementBuilder = when (type) {
        // The when has no else branch, so it must cover every CosmeticType. A newly added type
        // stops this file compiling until it gets an icon here and in equippedSlotEmpty.
        CosmeticType.HAT        -> GuiElementBuilder(class_1802.field_8267)
        CosmeticType.BACKPACK   -> GuiElementBuilder(class_1802.field_8106)
        CosmeticType.ITEM_SKIN  -> GuiElementBuilder(class_1802.field_22022)
        CosmeticType.EFFECT     -> GuiElementBuilder(class_1802.field_8450)
        CosmeticType.BALLOON    -> GuiElementBuilder(class_1802.field_19044)
        CosmeticType.POKEMON    -> GuiElementBuilder(class_1802.field_8777)
    }.setName(Texts.mm("<gold>${type.displayName}</gold>"))

    /**
     * A cosmetic icon for use inside selector GUIs.
     *
     * Name and lore carry all the ownership/equipped info.
     */
    fun cosmeticIcon(
        cosmetic: Cosmetic,
        owned: Boolean,
        equipped: Boolean,
    ): GuiElementBuilder {
        val iconStack = CosmeticItems.iconStack(cosmetic)

        // Owned cosmetics use displayName unchanged, while unowned ones wrap it in a dark_gray
        // tag.
        val name: class_2561 = if (owned)
            Texts.mm(cosmetic.displayName)
        else
            Texts.mm("<dark_gray>${cosmetic.displayName}</dark_gray>")

        val builder = GuiElementBuilder.from(iconStack).setName(name)
        // Description lines come first, then the status lines. The two checks are independent, so
        // a cosmetic passed as unowned and equipped gets Locked followed by Equipped.
        cosmetic.description.forEach { builder.addLoreLine(Texts.mm(it)) }

        if (!owned) builder.addLoreLine(Texts.mm("<red>Locked</red>"))
        if (equipped) builder.addLoreLine(Texts.mm("<green>Equipped</green>"))

        return builder
    }

    /** A transparent placeholder — used for filler/null slots. */
    fun transparent(): GuiElementBuilder =
        GuiElementBuilder.from(GuiIconItems.stack(GuiIconItems.Icon.TRANSPARENT)).setName(Texts.mm(""))

    /**
     * A transparent element with an empty name that runs [onClick] when clicked.
     */
    fun invisibleClickable(onClick: () -> Unit): GuiElement {
        // The stack is changed in place by apply before GuiElementBuilder.from copies it into the
        // builder. The callback ignores all four click arguments, so every kind of click runs
        // onClick.
        val inv = GuiIconItems.stack(GuiIconItems.Icon.TRANSPARENT).apply {
            method_57379(class_9334.field_50074, class_3902.field_17274)
        }
        return GuiElementBuilder.from(inv)
            .setName(class_2561.method_43473())
            .setCallback { _, _, _, _ -> onClick() }
            .build()
    }

    /** Back navigation arrow. */
    fun arrowBack(): GuiElementBuilder =
        GuiElementBuilder.from(GuiIconItems.stack(GuiIconItems.Icon.ARROW_BACK))
            .setName(Texts.mm("<yellow>Previous Page</yellow>"))

    /** Forward navigation arrow. */
    fun arrowNext(): GuiElementBuilder =
        GuiElementBuilder.from(GuiIconItems.stack(GuiIconItems.Icon.ARROW_NEXT))
            .setName(Texts.mm("<yellow>Next Page</yellow>"))

    /** Back to previous screen. */
    fun back(): GuiElementBuilder =
        GuiElementBuilder.from(GuiIconItems.stack(GuiIconItems.Icon.BACK))
            .setName(Texts.mm("<yellow>Back</yellow>"))

    /** Confirm button. */
    fun confirm(): GuiElementBuilder =
        GuiElementBuilder.from(GuiIconItems.stack(GuiIconItems.Icon.CONFIRM))
            .setName(Texts.mm("<green>Confirm</green>"))

    /** Star icon for the owned-only toggle (filled or empty star). */
    fun filterToggle(ownedOnly: Boolean): GuiElementBuilder {
        // The icon, name and lore all follow ownedOnly. The lore describes the state a click would
        // switch to. No callback is set here, so the caller must flip the flag and rebuild the
        // element.
        val icon = if (ownedOnly) GuiIconItems.Icon.STAR_FILLED else GuiIconItems.Icon.STAR_EMPTY
        return GuiElementBuilder.from(GuiIconItems.stack(icon)).apply {
            if (ownedOnly) {
                setName(Texts.mm("<green>Showing: Owned Only</green>"))
                addLoreLine(Texts.mm("<gray>Click to show all cosmetics</gray>"))
            } else {
                setName(Texts.mm("<aqua>Showing: All Cosmetics</aqua>"))
                addLoreLine(Texts.mm("<gray>Click to show only owned</gray>"))
            }
        }
    }

    /**
     * Equipped-item display — shows the currently equipped cosmetic with the per-cosmetic image.
     * Clicking it unequips.
     */
    fun equippedDisplay(cosmetic: Cosmetic): GuiElementBuilder {
        // displayName is appended after the closing green tag inside the same string, so its own
        // markup is kept. This builder sets no callback, so the unequip action described in the
        // lore must be attached by the caller.
        val icon = CosmeticItems.iconStack(cosmetic)
        return GuiElementBuilder.from(icon)
            .setName(Texts.mm("<green>Equipped: </green>${cosmetic.displayName}"))
            .also { b -> cosmetic.description.forEach { b.addLoreLine(Texts.mm(it)) } }
            .addLoreLine(Texts.mm("<red>Click to unequip</red>"))
    }

    /** Empty equipped-slot placeholder when nothing is equipped. */
    fun equippedSlotEmpty(type: CosmeticType): GuiElementBuilder {
        // This differs from categoryIcon only for HAT, which uses the HAT_ICON stack; every other
        // type reuses the same item as categoryIcon.
        val builder = when (type) {
            CosmeticType.HAT -> GuiElementBuilder.from(GuiIconItems.stack(GuiIconItems.Icon.HAT_ICON))
            CosmeticType.BACKPACK   -> GuiElementBuilder(class_1802.field_8106)
            CosmeticType.ITEM_SKIN  -> GuiElementBuilder(class_1802.field_22022)
            CosmeticType.EFFECT     -> GuiElementBuilder(class_1802.field_8450)
            CosmeticType.BALLOON    -> GuiElementBuilder(class_1802.field_19044)
            CosmeticType.POKEMON    -> GuiElementBuilder(class_1802.field_8777)
        }
        return builder.setName(Texts.mm("<yellow>Select a cosmetic from the menu to equip it!</yellow>"))
    }
}
