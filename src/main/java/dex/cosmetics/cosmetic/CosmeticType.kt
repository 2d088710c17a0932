/*
 * Defines cosmetic categories, each pairing a config key, a directory name and a display name.
 */
package dex.cosmetics.cosmetic

/**
 * Cosmetic categories. Lookups by [configKey] and [dirName] ignore case.
 */
enum class CosmeticType(val configKey: String, val dirName: String, val displayName: String) {
    HAT("HAT", "hats", "Hats"),
    BACKPACK("BACK", "back", "Back Items"),
    ITEM_SKIN("ITEM", "items", "Item Skins"),
    EFFECT("EFFECT", "effects", "Effects"),
    BALLOON("BALLOON", "balloons", "Balloons"),
    POKEMON("POKEMON", "pokemon", "Pokemon");

    companion object {
        /**
         * Returns null when nothing matches, e.g. "back" gives BACKPACK but "backpack" gives null.
         */
        fun fromConfigKey(key: String): CosmeticType? =
            entries.firstOrNull { it.configKey.equals(key, ignoreCase = true) }
        /**
         * Matches dirName, e.g. "Hats" gives HAT.
         */
        fun fromDirName(dir: String): CosmeticType? =
            entries.firstOrNull { it.dirName.equals(dir, ignoreCase = true) }
    }
}
