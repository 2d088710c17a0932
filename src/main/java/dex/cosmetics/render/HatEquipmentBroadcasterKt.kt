@file:JvmName("HatEquipmentBroadcasterKt")

package dex.cosmetics.render

/**
 * Index of the head armor slot in the player inventory screen handler
 * (0 = crafting output, 1-4 = crafting grid, 5 = helmet, 6 = chestplate,
 * 7 = leggings, 8 = boots).
 */
private const val PLAYER_INVENTORY_HELMET_SLOT = 5
