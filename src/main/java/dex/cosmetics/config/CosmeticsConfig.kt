package dex.cosmetics.config

import com.google.gson.annotations.SerializedName

/**
 * Top-level mod configuration, serialized with Gson.
 */
data class CosmeticsConfig(
    /** Whether the resource pack is required. */
    @SerializedName("require_resource_pack")
    val requireResourcePack: Boolean = true,

    /** Kick message shown when the resource pack is required and missing. */
    @SerializedName("resource_pack_kick_message")
    val resourcePackKickMessage: String =
        "This server requires the Dex Cosmetics resource pack.",

    /** Autosave interval, in seconds. */
    @SerializedName("autosave_interval_seconds")
    val autosaveIntervalSeconds: Int = 300,

    /** Particle budget per player per tick. */
    @SerializedName("particle_tick_budget_per_player")
    val particleTickBudgetPerPlayer: Int = 32,

    /** Permission node for admin access. */
    @SerializedName("admin_permission")
    val adminPermission: String = "dexcosmetics.admin",

    /** Whether item skins may be shared. */
    @SerializedName("allow_item_skin_sharing")
    val allowItemSkinSharing: Boolean = true,

    /** When true, items are renamed to the skin's name. */
    @SerializedName("rename_item_to_skin_name")
    val renameItemToSkinName: Boolean = false,

    /** Resource pack distribution mode. */
    @SerializedName("resource_pack_mode")
    val resourcePackMode: String = "auto",

    /** First custom_model_data value used for cosmetics. */
    @SerializedName("custom_model_data_start")
    val customModelDataStart: Int = 2000,

    /**
     * Categories shown in the player menu. Keys match
     * [dex.cosmetics.cosmetic.CosmeticType.configKey] values. Toggle to enable/disable a tab.
     */
    @SerializedName("menu_categories")
    val menuCategories: Map<String, Boolean> = linkedMapOf(
        "ITEM" to true,
        "HAT" to true,
        "BACK" to true,
        "EFFECT" to true,
        "BALLOON" to false,
        "POKEMON" to false,
    ),

    /** Default menu category shown when the menu opens. */
    @SerializedName("menu_focus")
    val menuFocus: String = "HAT",
)
