package dex.cosmetics.polymer

import dex.cosmetics.DexCosmetics
import eu.pb4.polymer.resourcepack.api.PolymerModelData
import java.util.EnumMap
import net.minecraft.class_1792
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_2960
import net.minecraft.class_9280
import net.minecraft.class_9334

/**
 * Registers a small set of carrier-item models with custom CMDs
 * for GUI buttons (back, arrows, star ratings, the hat icon, etc.).
 *
 * Pack-side: the generator writes assets/<namespace>/models/item/<name>.json
 * pointing at the icon's item/<name> texture.
 *
 * Server-side: callers ask for a [GuiIconItems.stack] of a given icon and
 * put it directly into a GUI handler.
 */
object GuiIconItems {
	enum class Icon(val textureName: String) {
		ARROW_BACK("arrow_back"),
		ARROW_NEXT("arrow_next"),
		BACK("back"),
		CONFIRM("confirm"),
		STAR_EMPTY("star_empty"),
		STAR_FILLED("star_filled"),
		TRANSPARENT("transparent"),
		HAT_ICON("hat_icon");

		/**
		 * modelId and textureId come out identical, so textureName must be unique per icon and
		 * must match both the model file name and the texture file name. HAT_ICON gives
		 * item/hat_icon for both.
		 */
		val modelId: class_2960 get() = DexCosmetics.id("item/$textureName")
		val textureId: class_2960 get() = DexCosmetics.id("item/$textureName")
	}

	private val CARRIER: class_1792 = class_1802.field_8407
	/**
	 * Holds the allocation for each icon. It is empty until register() runs.
	 */
	private val models: MutableMap<Icon, PolymerModelData> = EnumMap(Icon::class.java)

	fun register() {
		// Clearing first means each call rebuilds the map from the current Icon entries only, with
		// a fresh allocate per icon.
		models.clear()
		for (icon in Icon.entries) {
			models[icon] = CosmeticItems.allocate(CARRIER, icon.modelId)
		}
		DexCosmetics.LOGGER.info("Registered {} GUI icon models", models.size)
	}

	/** Build a fresh ItemStack of the requested icon. Plain carrier item otherwise. */
	fun stack(icon: Icon): class_1799 {
		val stack = class_1799(CARRIER)
		// With no allocation for the icon (for example before register()), the stack stays the
		// plain carrier item without custom model data.
		models[icon]?.let {
			stack.method_57379(class_9334.field_49637, class_9280(it.value()))
		}
		return stack
	}

	/** Used by the resource-pack generator. Returns all icons. */
	fun allIcons(): List<Icon> = Icon.entries.toList()
}
