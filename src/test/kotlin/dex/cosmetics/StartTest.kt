/*
 * Checks what the mod leaves on disk and in the game after a start, and what survives a stop and a
 * second start. StartTest shares one Host across its tests. It first inspects the config tree,
 * registry, database file, resource pack and scoreboard teams, then drives join, tick and quit
 * through host.run. StopAndRestartTest builds its own Host and stops it, then reads the SQLite
 * store directly and edits config files by hand. It then starts a second JVM on the same
 * directory, feeds it a command script on stdin and asserts on its combined output.
 */
package dex.cosmetics

import dex.cosmetics.config.CosmeticsConfig
import dex.cosmetics.cosmetic.CosmeticType
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import java.util.UUID
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import net.minecraft.class_124
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest {
    companion object {
        /**
         * Kept in the companion so both tests see one start: JUnit builds a new instance per test
         * method, so an instance field would start a host for each test.
         */
        val host = Host()
    }

    /**
     * A getter rather than a stored value, so it is always resolved against the shared host's
     * directory.
     */
    private val cfg: Path get() = host.dir.resolve("config/dex_cosmetics")

    @Test
    fun `a first start writes config and defaults, loads the bundled cosmetics, opens the store, builds the pack and the glow teams`() {
        assertTrue(cfg.resolve("config.json").readText().contains("\"menu_focus\": \"HAT\""))
        for (type in CosmeticType.entries) assertTrue(Files.isDirectory(cfg.resolve("cosmetics/${type.dirName}")))
        for (file in listOf("model/hats/pikachu_hat.json", "textures/effects/soul_aura/gui/soul_aura.png.mcmeta",
                "snowstorm_particles/snowstorm_spark.particle.json", "gui/cards/hats.png", "gui/background.png", "gui/frame.png"))
            assertTrue(cfg.resolve(file).exists(), file)
        // 21 bundled cosmetics after a first start; the restart test deletes one of them and
        // expects 20.
        assertEquals(21, DexCosmetics.registry.size())
        assertEquals(CosmeticsConfig(), DexCosmetics.config)
        assertTrue(host.dir.resolve("world/dex_cosmetics/cosmetics.db").exists())
        assertTrue(host.dir.resolve("polymer/resource_pack.zip").exists())
        val scoreboard = host.example.server.method_3845()
        // Only the formattings whose method_532 is non-null take part; there must be 16, and each
        // needs a team named dex_glow_ plus its lowercase name whose method_1202 is that same
        // formatting.
        val colours = class_124.values().filter { it.method_532() != null }
        assertEquals(16, colours.size)
        for (fmt in colours) assertEquals(fmt, scoreboard.method_1153("dex_glow_" + fmt.name.lowercase())?.method_1202())
    }

    @Test
    fun `a player joins, the server ticks, the player quits`() {
        host.run("join Dana")
        val uuid = host.example.player("Dana").method_5667()
        assertNotNull(DexCosmetics.playerData.get(uuid))
        val world = host.example.server.overworld
        val time = world.method_8510()
        host.run("tick 5")
        // "tick 5" must advance the overworld time by exactly 5.
        assertEquals(time + 5, world.method_8510())
        host.run("quit Dana")
        // Quitting must drop the player's data as well as remove them from the player list checked
        // below.
        assertNull(DexCosmetics.playerData.get(uuid))
        assertNull(host.example.server.method_3760().method_14602(uuid))
    }
}

class StopAndRestartTest {
    @Test
    fun `stop finishes queued writes and closes the store, and a second start copies nothing and keeps data and edits`() {
        val host = Host()
        host.run("join Erin", "/cosmetics give Erin pikachu_hat")
        // The equip goes straight into player data, so the queued writes that stop has to finish
        // include both the grant and the equip.
        DexCosmetics.playerData.equip(host.example.player("Erin").method_5667(), CosmeticType.HAT, "pikachu_hat")
        host.example.stop()
        val db = host.dir.resolve("world/dex_cosmetics/cosmetics.db")
        // In WAL mode SQLite removes the -wal file when the last connection closes, so its absence
        // shows stop closed the store.
        assertFalse(Path.of("$db-wal").exists(), "the last connection closed")
        // The offline-mode UUID is computed from "OfflinePlayer:" plus the name, because the
        // player object no longer exists after stop.
        val erin = UUID.nameUUIDFromBytes("OfflinePlayer:Erin".toByteArray())
        DriverManager.getConnection("jdbc:sqlite:$db").use { conn ->
            conn.prepareStatement("SELECT cosmetic_id FROM player_owned WHERE uuid = ?").use { ps ->
                ps.setString(1, erin.toString())
                ps.executeQuery().use { rs -> assertTrue(rs.next()); assertEquals("pikachu_hat", rs.getString(1)) }
            }
        }

        val cfg = host.dir.resolve("config/dex_cosmetics")
        val hat = cfg.resolve("cosmetics/hats/pikachu_hat.json")
        // Each edit below would be undone if a second start copied the bundled defaults again: a
        // renamed hat, a changed config key and two deleted bundled files.
        hat.writeText(hat.readText().replace("Pikachu Hat", "Edited Hat"))
        val config = cfg.resolve("config.json")
        config.writeText(config.readText().replace("\"menu_focus\": \"HAT\"", "\"menu_focus\": \"EFFECT\""))
        Files.delete(cfg.resolve("cosmetics/effects/glow_red.json"))
        Files.delete(cfg.resolve("model/back/giratina_arms.json"))

        // A separate JVM on the same classpath, so DexCosmetics' static state starts fresh instead
        // of carrying over from this test's host.
        val process = ProcessBuilder(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "example.ExampleServerKt", "--run", host.dir.toString(),
        ).redirectErrorStream(true).start()
        process.outputStream.bufferedWriter().use { it.write("join Erin\ntick\n/cosmetics list Erin\nstop\n") }
        val output = process.inputStream.bufferedReader().readText()
        // The output is passed as the failure message so a crash in the child process shows its
        // log.
        assertEquals(0, process.waitFor(), output)

        // 21 minus the deleted glow_red.json gives 20; removing the giratina_arms model file does
        // not change the count.
        assertTrue(output.contains("Loaded 20 cosmetics total"), output)
        assertFalse(output.contains("Wrote bundled default"), output)
        assertTrue(output.contains("Erin owns 1: pikachu_hat"), output)
        // Erin's head slot still gets a leather item after the restart, so the equip written
        // before stop was read back.
        assertTrue(output.contains("packet -> Erin: Equipment(#1, head=minecraft:leather{"), output)
        assertTrue(hat.readText().contains("Edited Hat"))
        assertTrue(config.readText().contains("\"menu_focus\": \"EFFECT\""))
        assertFalse(cfg.resolve("cosmetics/effects/glow_red.json").exists())
        assertFalse(cfg.resolve("model/back/giratina_arms.json").exists())
    }
}
