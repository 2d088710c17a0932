package dex.cosmetics.permission

import dex.cosmetics.DexCosmetics
import net.fabricmc.loader.api.FabricLoader
import net.luckperms.api.LuckPermsProvider
import net.minecraft.class_2168
import net.minecraft.class_3222

/**
 * Permission checks. Uses LuckPerms if loaded, falls back to vanilla op level.
 * LuckPerms is detected at runtime, so we never load its classes when it's absent.
 */
object Permissions {

    /**
     * Resolved once, on the first permission check, and reused afterwards.
     */
    private val luckPermsLoaded: Boolean by lazy {
        FabricLoader.getInstance().isModLoaded("luckperms")
    }

    /** Check from a command source. Sources without a player (e.g. the console) always pass. */
    fun check(source: class_2168, node: String, opFallbackLevel: Int = 2): Boolean {
        val player = source.method_44023() ?: return true
        // Either check passing is enough, so a LuckPerms denial can still be overridden by the
        // source's own level at opFallbackLevel.
        return check(player, node, opFallbackLevel) || source.method_9259(opFallbackLevel)
    }

    /** Check from a player entity. */
    fun check(player: class_3222, node: String, opFallbackLevel: Int = 2): Boolean {
        if (luckPermsLoaded) {
            try {
                val api = LuckPermsProvider.get()
                val user = api.userManager.getUser(player.method_5667())
                // A user LuckPerms has not loaded falls through to the op-level check instead of
                // being denied.
                if (user != null) {
                    val cached = user.cachedData.permissionData
                    val result = cached.checkPermission(node)
                    return result.asBoolean()
                }
            } catch (t: Throwable) {
                DexCosmetics.LOGGER.debug("LuckPerms check failed, falling back to op level", t)
            }
        }
        return player.method_5687(opFallbackLevel)
    }
}
