/*
 * Registers the /cosmetics command tree and implements each subcommand against the shared state in
 * DexCosmetics. The bare command opens the menu for a player, and remove strips an applied skin
 * from the held item. give, take, list, reload and generatepack are gated by the configured admin
 * permission. give, take and list resolve the player argument to profiles and act on each profile
 * id through playerData. reload and generatepack rebuild the resource pack and report a failed
 * build as an error with result 0.
 */
package dex.cosmetics.command

import com.mojang.brigadier.Command
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.suggestion.SuggestionProvider

import dex.cosmetics.DexCosmetics
import dex.cosmetics.config.ConfigLoader
import dex.cosmetics.gui.MenuPageGui
import dex.cosmetics.permission.Permissions
import dex.cosmetics.polymer.AppliedSkinComponent
import dex.cosmetics.polymer.CosmeticItems
import dex.cosmetics.polymer.GuiIconItems
import dex.cosmetics.util.Texts

import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2191

object CosmeticsCommand {

    fun register(dispatcher: CommandDispatcher<class_2168>) {
        // The root and remove carry no requires, so any source can use them; only the subcommands
        // with requires(::requiresAdmin) are withheld from sources that fail the permission check.
        val root = class_2170.method_9247("cosmetics")
            .executes(::open)

        // give and take read the cosmetic as a single word, so the id must be typed without
        // spaces.
        val give = class_2170.method_9247("give")
            .requires(::requiresAdmin)
            .then(
                class_2170.method_9244("player", class_2191.method_9329())
                    .then(
                        class_2170.method_9244("cosmetic", StringArgumentType.word())
                            .suggests(COSMETIC_ID_SUGGESTIONS)
                            .executes(::giveCosmetic)
                    )
            )

        val take = class_2170.method_9247("take")
            .requires(::requiresAdmin)
            .then(
                class_2170.method_9244("player", class_2191.method_9329())
                    .then(
                        class_2170.method_9244("cosmetic", StringArgumentType.word())
                            .suggests(COSMETIC_ID_SUGGESTIONS)
                            .executes(::takeCosmetic)
                    )
            )

        val list = class_2170.method_9247("list")
            .requires(::requiresAdmin)
            .then(
                class_2170.method_9244("player", class_2191.method_9329())
                    .executes(::listOwned)
            )

        val reload = class_2170.method_9247("reload")
            .requires(::requiresAdmin)
            .executes(::reloadConfig)

        val remove = class_2170.method_9247("remove")
            .executes(::removeSkinFromHeld)

        val generatePack = class_2170.method_9247("generatepack")
            .requires(::requiresAdmin)
            .executes(::generatePack)

        dispatcher.register(
            root
                .then(give)
                .then(take)
                .then(list)
                .then(reload)
                .then(remove)
                .then(generatePack)
        )
    }

    /**
     * Reads the registry on every request, so suggestions follow reloads; each id is
     * prefix-matched against the lowercased input, e.g. typing "HA" suggests "hat".
     */
    private val COSMETIC_ID_SUGGESTIONS = SuggestionProvider<class_2168> { _, builder ->
        for (c in DexCosmetics.registry.all()) {
            if (c.id.startsWith(builder.remainingLowerCase)) builder.suggest(c.id)
        }
        builder.buildFuture()
    }

    /**
     * Looks up the permission node from the loaded config on every check.
     */
    private fun requiresAdmin(src: class_2168): Boolean =
        Permissions.check(src, DexCosmetics.config.adminPermission)

    private fun open(ctx: CommandContext<class_2168>): Int {
        // Console and other non-player sources get an error and result 0.
        val player = ctx.source.method_44023() ?: run {
            ctx.source.method_9213(Texts.mm("Only players may open the cosmetics GUI."))
            return 0
        }
        MenuPageGui.open(player)
        return Command.SINGLE_SUCCESS
    }

    private fun giveCosmetic(ctx: CommandContext<class_2168>): Int {
        // The selector can match several profiles; the id is passed to grant as typed, without a
        // registry lookup here.
        val profiles = class_2191.method_9330(ctx, "player")
        val cosmeticId = StringArgumentType.getString(ctx, "cosmetic")
        // Counts only profiles whose grant returned true, e.g. three matched profiles with two
        // true results report and return 2, and a run with none returns 0.
        var ok = 0
        for (profile in profiles) {
            if (DexCosmetics.playerData.grant(profile.id, cosmeticId)) ok++
        }
        ctx.source.method_9226({ Texts.mm("<green>Granted $cosmeticId to $ok player(s).</green>") }, true)
        return ok
    }

    private fun takeCosmetic(ctx: CommandContext<class_2168>): Int {
        val profiles = class_2191.method_9330(ctx, "player")
        val cosmeticId = StringArgumentType.getString(ctx, "cosmetic")
        // Mirrors giveCosmetic: only profiles whose revoke returned true are counted and returned.
        var ok = 0
        for (profile in profiles) {
            if (DexCosmetics.playerData.revoke(profile.id, cosmeticId)) ok++
        }
        ctx.source.method_9226({ Texts.mm("<yellow>Revoked $cosmeticId from $ok player(s).</yellow>") }, true)
        return ok
    }

    private fun listOwned(ctx: CommandContext<class_2168>): Int {
        val profiles = class_2191.method_9330(ctx, "player")
        for (profile in profiles) {
            val data = DexCosmetics.playerData.getOrLoad(profile.id)
            // Sorted so the listing has a stable order, e.g. owning hat and aura prints "owns 2:
            // aura, hat".
            val owned = data.ownedSnapshot().sorted()
            ctx.source.method_9226(
                { Texts.mm("<aqua>${profile.name} owns ${owned.size}: ${owned.joinToString(", ")}</aqua>") },
                false
            )
        }
        // Returns a single success however many profiles were listed, including none.
        return Command.SINGLE_SUCCESS
    }

    private fun removeSkinFromHeld(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_44023() ?: run {
            ctx.source.method_9213(Texts.mm("Only players can run /cosmetics remove."))
            return 0
        }
        val held = player.method_6047()
        // Both cases give the gray notice and result 0, so remove is only reached for an item
        // whose skin reads back non-null.
        if (held.method_7960() || AppliedSkinComponent.read(held) == null) {
            player.method_7353(Texts.mm("<gray>No skin applied to the held item.</gray>"), false)
            return 0
        }
        AppliedSkinComponent.remove(held)
        player.method_7353(Texts.mm("<green>Removed skin from held item.</green>"), false)
        return Command.SINGLE_SUCCESS
    }

    /**
     * Rebuild `polymer/resource_pack.zip` on demand and tell the sender how
     * the pack reaches players in the configured resource pack mode.
     */
    private fun generatePack(ctx: CommandContext<class_2168>): Int {
        // A failed build returns before the mode message, so the sender never sees a success line
        // for a pack that was not rebuilt.
        if (!DexCosmetics.buildResourcePack()) {
            ctx.source.method_9213(Texts.mm("Resource pack rebuild failed; see the server log."))
            return 0
        }
        // Normalised the same way as in applyResourcePackMode, so any value other than manual gets
        // the autohost message, matching its fallback to auto.
        val mode = DexCosmetics.config.resourcePackMode.trim().lowercase()
        val tail = if (mode == "manual") {
            " Hosted externally — connected players need to redownload from your own URL."
        } else {
            " polymer-autohost will serve it on the next connect."
        }
        ctx.source.method_9226({
            Texts.mm("<green>Rebuilt resource pack at <gray>polymer/resource_pack.zip</gray>.</green>$tail")
        }, true)
        return Command.SINGLE_SUCCESS
    }

    private fun reloadConfig(ctx: CommandContext<class_2168>): Int {
        // Follows the SERVER_STARTING order: cosmetics load into the registry, items are
        // registered from it, and only then is the pack rebuilt.
        ConfigLoader.loadAllCosmetics(DexCosmetics.registry)
        CosmeticItems.registerAll(DexCosmetics.registry)
        GuiIconItems.register()
        if (!DexCosmetics.buildResourcePack()) {
            // Loading and item registration have already run when the build fails, so the reported
            // count is the reloaded one even though the result is 0.
            ctx.source.method_9213(Texts.mm("Reloaded ${DexCosmetics.registry.size()} cosmetics, but the resource pack rebuild failed; see the server log."))
            return 0
        }
        ctx.source.method_9226(
            { Texts.mm("<green>Reloaded ${DexCosmetics.registry.size()} cosmetics and rebuilt resource pack. Already-connected players need to reconnect (or re-accept the pack) to see changes.</green>") },
            true
        )
        return Command.SINGLE_SUCCESS
    }
}
