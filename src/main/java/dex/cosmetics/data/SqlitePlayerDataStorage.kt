/*
 * Stores which cosmetics each player owns and which one they have equipped per type, in two SQLite
 * tables keyed by the player's UUID string. open must run before any other call, because it
 * creates the connection pool and the tables. Every other method borrows one pooled connection
 * through withConn, runs one or two prepared statements and then releases it. Granting ignores
 * duplicates, equipping overwrites the slot for that type, and revoking also removes the cosmetic
 * from any equipped slot.
 */
package dex.cosmetics.data

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource

import dex.cosmetics.DexCosmetics
import dex.cosmetics.cosmetic.CosmeticType

import java.nio.file.Files
import java.sql.Connection
import java.util.EnumMap
import java.util.LinkedHashSet
import java.util.UUID

import net.minecraft.class_5218
import net.minecraft.server.MinecraftServer

/**
 * SQLite-backed [PlayerDataStorage] kept in a `dex_cosmetics/cosmetics.db` file under the server's
 * save directory, accessed through a small [HikariDataSource] pool with prepared statements.
 * Uses WAL journal mode.
 */
class SqlitePlayerDataStorage(private val server: MinecraftServer) : PlayerDataStorage {

	private lateinit var dataSource: HikariDataSource

	override fun open() {
		// The base path comes from method_27050 with field_24188, and createDirectories does not
		// fail if the folder already exists.
		val dir = server.method_27050(class_5218.field_24188).resolve("dex_cosmetics")
		Files.createDirectories(dir)
		val dbFile = dir.resolve("cosmetics.db").toAbsolutePath().toString()
		val config = HikariConfig().apply {
			jdbcUrl = "jdbc:sqlite:$dbFile"
			driverClassName = "org.sqlite.JDBC"
			maximumPoolSize = 4
			minimumIdle = 1
			poolName = "DexCosmetics-SQLite"
			connectionTestQuery = "SELECT 1"
		}
		dataSource = HikariDataSource(config)

		// WAL mode is stored in the database file, so later pooled connections also use it.
		withConn { conn ->
			conn.createStatement().use { st ->
				st.execute("PRAGMA journal_mode=WAL")
				st.execute("PRAGMA foreign_keys=ON")
				st.execute(
					"""
					CREATE TABLE IF NOT EXISTS player_owned (
						uuid TEXT NOT NULL,
						cosmetic_id TEXT NOT NULL,
						granted_at INTEGER NOT NULL DEFAULT (strftime('%s','now')),
						PRIMARY KEY (uuid, cosmetic_id)
					)
				""".trimIndent()
				)
				st.execute(
					"""
					CREATE TABLE IF NOT EXISTS player_equipped (
						uuid TEXT NOT NULL,
						type TEXT NOT NULL,
						cosmetic_id TEXT NOT NULL,
						PRIMARY KEY (uuid, type)
					)
				""".trimIndent()
				)
				st.execute("CREATE INDEX IF NOT EXISTS idx_owned_cosmetic ON player_owned(cosmetic_id)")
			}
		}
		DexCosmetics.LOGGER.info("Opened SQLite player data store at $dbFile")
	}

	override fun loadOwned(uuid: UUID): Set<String> = withConn { conn ->
		val out = LinkedHashSet<String>()
		conn.prepareStatement("SELECT cosmetic_id FROM player_owned WHERE uuid = ?").use { ps ->
			ps.setString(1, uuid.toString())
			ps.executeQuery().use { rs ->
				while (rs.next()) out.add(rs.getString(1))
			}
		}
		out
	}

	override fun loadEquipped(uuid: UUID): Map<CosmeticType, String> = withConn { conn ->
		val out = EnumMap<CosmeticType, String>(CosmeticType::class.java)
		conn.prepareStatement("SELECT type, cosmetic_id FROM player_equipped WHERE uuid = ?").use { ps ->
			ps.setString(1, uuid.toString())
			ps.executeQuery().use { rs ->
				while (rs.next()) {
					// Rows whose type text fromConfigKey cannot map are skipped, so the load does
					// not fail on them.
					val type = CosmeticType.fromConfigKey(rs.getString(1)) ?: continue
					out[type] = rs.getString(2)
				}
			}
		}
		out
	}

	override fun grant(uuid: UUID, cosmeticId: String) {
		withConn { conn ->
			conn.prepareStatement("INSERT OR IGNORE INTO player_owned(uuid, cosmetic_id) VALUES(?, ?)").use { ps ->
				ps.setString(1, uuid.toString())
				ps.setString(2, cosmeticId)
				ps.executeUpdate()
			}
		}
	}

	override fun revoke(uuid: UUID, cosmeticId: String) {
		withConn { conn ->
			conn.prepareStatement("DELETE FROM player_owned WHERE uuid = ? AND cosmetic_id = ?").use { ps ->
				ps.setString(1, uuid.toString())
				ps.setString(2, cosmeticId)
				ps.executeUpdate()
			}
			// Any slot that still holds the revoked id is cleared as well.
			conn.prepareStatement("DELETE FROM player_equipped WHERE uuid = ? AND cosmetic_id = ?").use { ps ->
				ps.setString(1, uuid.toString())
				ps.setString(2, cosmeticId)
				ps.executeUpdate()
			}
		}
	}

	override fun setEquipped(uuid: UUID, type: CosmeticType, cosmeticId: String?) {
		withConn { conn ->
			if (cosmeticId == null) {
				conn.prepareStatement("DELETE FROM player_equipped WHERE uuid = ? AND type = ?").use { ps ->
					ps.setString(1, uuid.toString())
					ps.setString(2, type.configKey)
					ps.executeUpdate()
				}
			} else {
				// If the player already has a cosmetic of this type equipped, the conflict branch
				// replaces only cosmetic_id, leaving a single row.
				conn.prepareStatement(
					"INSERT INTO player_equipped(uuid, type, cosmetic_id) VALUES(?, ?, ?) " +
							"ON CONFLICT(uuid, type) DO UPDATE SET cosmetic_id = excluded.cosmetic_id"
				).use { ps ->
					ps.setString(1, uuid.toString())
					ps.setString(2, type.configKey)
					ps.setString(3, cosmeticId)
					ps.executeUpdate()
				}
			}
		}
	}

	override fun close() {
		// This check lets close run safely when open was never called or failed before the pool
		// was assigned.
		if (::dataSource.isInitialized) {
			dataSource.close()
		}
	}

	/**
	 * use closes the borrowed connection even when block throws, which hands it back to the pool,
	 * and then the exception propagates.
	 */
	private inline fun <T> withConn(block: (Connection) -> T): T =
		dataSource.connection.use(block)
}
