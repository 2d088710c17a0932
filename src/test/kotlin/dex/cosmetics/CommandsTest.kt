/*
 * Drives the /cosmetics commands, the in-memory player data and its SQLite store through a Host,
 * then checks printed lines, the data API and database rows. Each class builds one Host in its
 * companion object, so players and grants carry over between tests and each test uses its own
 * player names. Store writes land on the mod's IO thread, so row checks poll through awaitRows.
 * The LuckPerms class registers a proxy LuckPerms after its Host starts, and permission answers
 * come from a map each test fills.
 */
package dex.cosmetics

import dex.cosmetics.cosmetic.CosmeticType
import dex.cosmetics.data.SqlitePlayerDataStorage
import dex.cosmetics.polymer.AppliedSkinComponent
import net.luckperms.api.LuckPerms
import net.luckperms.api.LuckPermsProvider
import net.luckperms.api.util.Tristate
import net.minecraft.server.MinecraftServer
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Name-based UUID of "OfflinePlayer:" plus the name; tests look players up by it right after join,
 * so it has to match the UUID joined test players get.
 */
private fun uuid(name: String): UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())

/** Rows of one query on the run's `world/dex_cosmetics/cosmetics.db`, each as "col1|col2". */
private fun rows(dir: Path, sql: String): List<String> =
    DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("world/dex_cosmetics/cosmetics.db")).use { c ->
        c.createStatement().executeQuery(sql).use { rs ->
            val out = ArrayList<String>()
            // Columns are read by 1-based index and joined with "|", so a row of EFFECT and
            // glow_red becomes "EFFECT|glow_red".
            while (rs.next()) out += (1..rs.metaData.columnCount).joinToString("|") { rs.getString(it) }
            out
        }
    }

/** Waits (bounded) until the query gives [expected]: the mod writes on its own IO thread. */
private fun awaitRows(dir: Path, sql: String, expected: List<String>): List<String> {
    // Polls up to 100 more times, 20 ms apart, so it gives up after about two seconds; the last
    // result is returned even when it still differs, so the caller's assertEquals shows what the
    // store holds.
    var got = rows(dir, sql)
    for (i in 0 until 100) {
        if (got == expected) break
        Thread.sleep(20)
        got = rows(dir, sql)
    }
    return got
}

class CommandsTest {
    /**
     * Shared by every test here: the run folder, joined players and granted cosmetics carry over
     * from test to test.
     */
    companion object {
        val host = Host()
    }

    private val data get() = DexCosmetics.playerData

    @Test
    fun `give grants a known cosmetic and counts players`() {
        host.run("join Gina")
        assertTrue("feedback -> Server: Granted pikachu_hat to 1 player(s)." in host.run("/cosmetics give Gina pikachu_hat"))
        // An unknown id is reported with a count of 0 and grants nothing, which the owned-set
        // check below confirms.
        assertTrue("feedback -> Server: Granted nope to 0 player(s)." in host.run("/cosmetics give Gina nope"))
        assertEquals(setOf("pikachu_hat"), data.get(uuid("Gina"))!!.ownedSnapshot())
    }

    @Test
    fun `take revokes and clears the equipped slot`() {
        host.run("join Tom", "/cosmetics give Tom pikachu_hat")
        assertTrue(data.equip(uuid("Tom"), CosmeticType.HAT, "pikachu_hat"))
        assertTrue("feedback -> Server: Revoked pikachu_hat from 1 player(s)." in host.run("/cosmetics take Tom pikachu_hat"))
        assertFalse(data.get(uuid("Tom"))!!.owns("pikachu_hat"))
        assertNull(data.get(uuid("Tom"))!!.equipped.get(CosmeticType.HAT))
    }

    @Test
    fun `list shows owned sorted`() {
        host.run("join Lia", "/cosmetics give Lia pikachu_hat", "/cosmetics give Lia glow_red")
        // glow_red was granted after pikachu_hat yet is listed first, so the listing is sorted by
        // id rather than grant order.
        assertTrue("feedback -> Server: Lia owns 2: glow_red, pikachu_hat" in host.run("/cosmetics list Lia"))
    }

    @Test
    fun `cosmetic argument completes loaded ids`() {
        host.run("join Tab op")
        assertTrue("suggestions -> Tab: pikachu_hat" in host.run("tab Tab /cosmetics give Tab pi"))
        // Completion filters the loaded ids by the typed prefix; all six dark glows match
        // glow_dark and come back in alphabetical order.
        assertTrue("suggestions -> Tab: glow_dark_aqua, glow_dark_blue, glow_dark_gray, glow_dark_green, glow_dark_purple, glow_dark_red"
            in host.run("tab Tab /cosmetics take Tab glow_dark"))
    }

    @Test
    fun `remove takes the skin off the held item`() {
        host.run("join Rem", "hold Rem minecraft:diamond_sword")
        assertTrue("message -> Rem: No skin applied to the held item." in host.run("Rem /cosmetics remove"))
        val held = host.example.player("Rem").method_6047()
        // The skin is put on the held stack directly; reading that same object after remove shows
        // the component is cleared on the stack itself.
        AppliedSkinComponent.apply(held, "giratina_sword")
        assertTrue("message -> Rem: Removed skin from held item." in host.run("Rem /cosmetics remove"))
        assertNull(AppliedSkinComponent.read(held))
        assertTrue("error -> Server: Only players can run /cosmetics remove." in host.run("/cosmetics remove"))
    }

    @Test
    fun `admin commands need op level two for players`() {
        host.run("join Low", "join Mod")
        host.example.player("Low").permissionLevel = 1
        host.example.player("Mod").permissionLevel = 2
        for (cmd in listOf("give Low pikachu_hat", "take Low pikachu_hat", "list Low", "reload", "generatepack")) {
            // A player below level two gets the generic unknown-command error rather than a
            // permission message, so the subcommands are hidden outright; cmd is the assertion
            // message to show which one failed.
            assertTrue("error -> Low: Unknown or incomplete command: cosmetics $cmd" in host.run("Low /cosmetics $cmd"), cmd)
        }
        // Hidden subcommands are left out of completion too, so Low gets an empty list while Mod
        // gets both g-subcommands.
        assertTrue("suggestions -> Low: " in host.run("tab Low /cosmetics g"))
        assertTrue("suggestions -> Mod: generatepack, give" in host.run("tab Mod /cosmetics g"))
        assertTrue("feedback -> Mod: Granted glow_red to 1 player(s)." in host.run("Mod /cosmetics give Low glow_red"))
        assertTrue("feedback -> Server: Low owns 1: glow_red" in host.run("/cosmetics list Low"))
    }

    @Test
    fun `owned and equipped survive quit and rejoin`() {
        host.run("join Sam", "/cosmetics give Sam pikachu_hat")
        data.equip(uuid("Sam"), CosmeticType.HAT, "pikachu_hat")
        val id = uuid("Sam")
        // Quitting drops the player from memory, so the checks after rejoin prove owned and
        // equipped are read back from the store.
        host.run("quit Sam")
        assertNull(data.get(id))
        val out = host.run("join Sam", "tick 1")
        assertTrue(out.any { it.startsWith("packet -> Sam: Equipment(") && "Pikachu Hat" in it }, out.toString())
        assertEquals(setOf("pikachu_hat"), data.get(id)!!.ownedSnapshot())
        assertEquals("pikachu_hat", data.get(id)!!.equipped.get(CosmeticType.HAT))
    }

    @Test
    fun `equip refuses what does not fit and clears for null`() {
        val id = UUID.randomUUID()
        data.grant(id, "pikachu_hat")
        // Three refusals: an unknown id, a hat in the EFFECT slot, and an effect the player does
        // not own; none fills a slot, as the empty snapshot shows.
        assertFalse(data.equip(id, CosmeticType.HAT, "no_such_hat"))
        assertFalse(data.equip(id, CosmeticType.EFFECT, "pikachu_hat"))
        assertFalse(data.equip(id, CosmeticType.EFFECT, "glow_red"))
        assertTrue(data.getOrLoad(id).equipped.snapshot().isEmpty())
        assertTrue(data.equip(id, CosmeticType.HAT, "pikachu_hat"))
        assertTrue(data.equip(id, CosmeticType.HAT, null))
        assertNull(data.getOrLoad(id).equipped.get(CosmeticType.HAT))
    }

    @Test
    fun `revoking an equipped cosmetic empties its slot in memory and store`() {
        val id = UUID.randomUUID()
        data.grant(id, "glow_red")
        data.equip(id, CosmeticType.EFFECT, "glow_red")
        val sql = "SELECT type, cosmetic_id FROM player_equipped WHERE uuid='$id'"
        // The row must be seen before revoking, or the later empty result could mean the first
        // write never landed.
        assertEquals(listOf("EFFECT|glow_red"), awaitRows(host.dir, sql, listOf("EFFECT|glow_red")))
        assertTrue(data.revoke(id, "glow_red"))
        assertNull(data.getOrLoad(id).equipped.get(CosmeticType.EFFECT))
        assertEquals(emptyList<String>(), awaitRows(host.dir, sql, emptyList()))
        // Read once without polling, after the equipped rows were seen gone, so it assumes the
        // owned row's removal is written no later.
        assertEquals(emptyList<String>(), rows(host.dir, "SELECT cosmetic_id FROM player_owned WHERE uuid='$id'"))
    }

    @Test
    fun `sqlite storage keeps owned and equipped per player`() {
        val storage = SqlitePlayerDataStorage(MinecraftServer(Files.createTempDirectory("dex-db"))).apply { open() }
        val (a, b) = UUID.randomUUID() to UUID.randomUUID()
        storage.grant(a, "x"); storage.grant(a, "y"); storage.grant(b, "z")
        storage.setEquipped(a, CosmeticType.HAT, "x")
        // A second setEquipped on the same slot replaces the first, so a's HAT ends as y; null on
        // EFFECT removes that slot rather than storing a null.
        storage.setEquipped(a, CosmeticType.HAT, "y")
        storage.setEquipped(a, CosmeticType.EFFECT, "x")
        storage.setEquipped(b, CosmeticType.HAT, "z")
        storage.setEquipped(a, CosmeticType.EFFECT, null)
        assertEquals(setOf("x", "y"), storage.loadOwned(a))
        assertEquals(setOf("z"), storage.loadOwned(b))
        assertEquals(mapOf(CosmeticType.HAT to "y"), storage.loadEquipped(a))
        assertEquals(mapOf(CosmeticType.HAT to "z"), storage.loadEquipped(b))
        storage.close()
    }
}

/** With LuckPerms loaded, its answer for the admin node decides for a player. */
class LuckPermsAdminTest {
    companion object {
        val host = Host(setOf("luckperms"))
        val answers = HashMap<UUID, Tristate>()
        val asked = ArrayList<String>()

        /** A LuckPerms instance as a Proxy chain, registered the way the LuckPerms mod registers its own. */
        init {
            // Routes every call on a dynamic proxy to answer with the method name and arguments; a
            // proxy gets null args for a no-argument call, hence the empty-array default.
            fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
                type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, args -> answer(m.name, args ?: emptyArray()) })
            val lp = proxy(LuckPerms::class.java) { name, _ ->
                if (name != "getUserManager") throw UnsupportedOperationException(name)
                proxy(net.luckperms.api.model.user.UserManager::class.java) { _, args ->
                    val answer = answers[args[0] as UUID] ?: return@proxy null
                    proxy(net.luckperms.api.model.user.User::class.java) { _, _ ->
                        proxy(net.luckperms.api.cacheddata.CachedDataManager::class.java) { _, _ ->
                            proxy(net.luckperms.api.cacheddata.CachedPermissionData::class.java) { _, node ->
                                asked += node[0] as String
                                answer
                            }
                        }
                    }
                }
            }
            LuckPermsProvider::class.java.getDeclaredMethod("register", LuckPerms::class.java)
                .apply { isAccessible = true }.invoke(null, lp)
        }
    }

    @Test
    fun `the LuckPerms answer decides for players`() {
        host.run("join Yes", "join No", "join Gone op")
        answers[uuid("Yes")] = Tristate.TRUE
        answers[uuid("No")] = Tristate.FALSE
        assertTrue("feedback -> Yes: Granted glow_red to 1 player(s)." in host.run("Yes /cosmetics give No glow_red"))
        assertEquals("dexcosmetics.admin", asked.last())
        // A FALSE answer hides the admin subcommands just as a low operator level does.
        assertTrue("error -> No: Unknown or incomplete command: cosmetics list No" in host.run("No /cosmetics list No"))
        // A player LuckPerms does not know falls back to the operator level.
        assertTrue("feedback -> Gone: No owns 1: glow_red" in host.run("Gone /cosmetics list No"))
    }
}
