/*
 * Wires the cosmetics mod together at startup and holds the shared state that the rest of the
 * program reads. onInitialize loads the global config, builds the registry and ticker, seeds and
 * loads cosmetic files, then registers lifecycle hooks. On SERVER_STARTING it opens player data
 * storage, registers items and builds the pack. On SERVER_STARTED it sets up teams and the
 * pack-serving mode, and on SERVER_STOPPING it shuts player data down. config, registry and ticker
 * are set during onInitialize, while playerData exists only once a server has begun starting.
 */
package dex.cosmetics

import dex.cosmetics.command.CosmeticsCommand
import dex.cosmetics.config.ConfigLoader
import dex.cosmetics.config.CosmeticsConfig
import dex.cosmetics.cosmetic.CosmeticRegistry
import dex.cosmetics.data.PlayerDataManager
import dex.cosmetics.data.SqlitePlayerDataStorage
import dex.cosmetics.event.PlayerEvents
import dex.cosmetics.polymer.CosmeticItems
import dex.cosmetics.polymer.GuiIconItems
import dex.cosmetics.polymer.PolymerSetup
import dex.cosmetics.render.CosmeticTicker
import dex.cosmetics.render.GlowTeamManager
import dex.cosmetics.util.ServerScheduler

import eu.pb4.polymer.autohost.impl.AutoHost
import eu.pb4.polymer.autohost.impl.providers.EmptyProvider
import eu.pb4.polymer.resourcepack.api.PolymerResourcePackUtils

import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.minecraft.class_2960
import net.minecraft.server.MinecraftServer

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object DexCosmetics : ModInitializer {
    const val MOD_ID = "dex_cosmetics"
    val LOGGER: Logger = LoggerFactory.getLogger(MOD_ID)

    /**
     * Read by the admin permission check and the resource pack mode logic; the private setter
     * means only this object assigns it.
     */
    lateinit var config: CosmeticsConfig
        private set

    lateinit var registry: CosmeticRegistry
        private set

    /**
     * Assigned in the SERVER_STARTING hook rather than in onInitialize, so reading it before a
     * server starts throws.
     */
    lateinit var playerData: PlayerDataManager
        private set

    lateinit var ticker: CosmeticTicker
        private set

    /**
     * Namespaces a path under MOD_ID, so id("wings") pairs dex_cosmetics with wings.
     */
    fun id(path: String): class_2960 = class_2960.method_60655(MOD_ID, path)

    /**
     * Rebuild `polymer/resource_pack.zip`, log whether the build succeeded and return it.
     */
    fun buildResourcePack(): Boolean {
        // Any throwable from the build is caught and turned into false, so the startup hook and
        // the reload and generatepack commands only branch on the Boolean.
        try {
            val ok = PolymerResourcePackUtils.buildMain()
            LOGGER.info("Polymer pack rebuild: {}", if (ok) "OK" else "FAILED")
            return ok
        } catch (t: Throwable) {
            LOGGER.error("Polymer pack rebuild threw", t)
            return false
        }
    }

    /**
     * If `config.resourcePackMode == "manual"`, stop polymer-autohost's
     * current resource pack provider, replace it with a no-op and disable
     * autohost. Auto mode (and any unknown value) only logs.
     */
    private fun applyResourcePackMode(server: MinecraftServer) {
        // Trimmed and lowercased so a value like " Manual " still selects manual mode;
        // generatepack normalises the mode the same way.
        val mode = config.resourcePackMode.trim().lowercase()
        if (mode == "manual") {
            val current = AutoHost.provider
            // Errors from stopping the old provider are swallowed so the swap to the no-op
            // provider and the disable flag still take effect.
            try { current.serverStopped(server) } catch (_: Throwable) {}
            AutoHost.provider = EmptyProvider.INSTANCE
            AutoHost.config.enabled = false
            LOGGER.info("Resource pack mode = manual. Pack is at polymer/resource_pack.zip; polymer-autohost serving is disabled — host the file yourself and point `server.properties` `resource-pack` at the URL.")
        } else {
            if (mode != "auto") {
                LOGGER.warn("Unknown resource_pack_mode '{}'; falling back to 'auto'.", config.resourcePackMode)
            }
            LOGGER.info("Resource pack mode = auto. polymer-autohost will serve the pack on join.")
        }
    }

    override fun onInitialize() {
        LOGGER.info("Initializing Dex Cosmetics")

        // Loaded first because later steps, such as the permission check and the pack mode, read
        // it.
        config = ConfigLoader.loadOrCreateGlobalConfig()
        registry = CosmeticRegistry()
        ticker = CosmeticTicker(registry)

        PolymerSetup.register()

        // Seed category folders and default assets if they are missing.
        ConfigLoader.ensureCategoryDirsExist()
        // Seeding runs before loadAllCosmetics so that on a first start the load reads the freshly
        // copied files.
        ConfigLoader.copyDefaultCosmeticsIfMissing()
        ConfigLoader.copyDefaultGuiAssetsIfMissing()

        ConfigLoader.loadAllCosmetics(registry)

        // Player data, cosmetic item registration and the pack build happen while the server starts.
        ServerLifecycleEvents.SERVER_STARTING.register { server ->
            playerData = PlayerDataManager(SqlitePlayerDataStorage(server).apply { open() }, registry)
            CosmeticItems.registerAll(registry)
            GuiIconItems.register()
            // The Boolean result is ignored at startup, so a failed build shows up only in the
            // log.
            buildResourcePack()
        }

        ServerLifecycleEvents.SERVER_STARTED.register { server ->
            GlowTeamManager.ensureTeamsExist(server)
            // Runs after SERVER_STARTING has built the pack, so the serving mode is chosen once
            // the zip exists.
            applyResourcePackMode(server)
        }

        ServerLifecycleEvents.SERVER_STOPPING.register {
            // A server that stops before SERVER_STARTING ran never assigned playerData, and this
            // check keeps shutdown from throwing in that case.
            if (::playerData.isInitialized) {
                playerData.shutdown()
            }
        }

        PlayerEvents.register()
        ticker.register()
        ServerScheduler.register()
        CommandRegistrationCallback.EVENT.register { dispatcher, _, _ ->
            CosmeticsCommand.register(dispatcher)
        }

        LOGGER.info("Dex Cosmetics initialized")
    }
}
