// Stand-in for Polymer's ResourcePackBuilder / ResourcePackCreator: collects pack files and item models, writes the zip.
package eu.pb4.polymer.resourcepack.api

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import eu.pb4.polymer.common.api.events.SimpleEvent
import net.minecraft.class_1792
import net.minecraft.class_2960
import net.minecraft.class_7923
import java.net.JarURLConnection
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.TreeMap
import java.util.function.Consumer
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Receives the files of the pack being built. */
interface ResourcePackBuilder {
    /** Puts (or overwrites) the file at [path]; false when the path is not a valid pack path. */
    fun addData(path: String, data: ByteArray): Boolean
}

class ResourcePackCreator {
    val creationEvent = SimpleEvent<Consumer<ResourcePackBuilder>>()
    private val models = LinkedHashMap<class_1792, TreeMap<Int, PolymerModelData>>()
    private val assetSources = LinkedHashMap<String, Path>() // mod id -> its root directory or jar

    @Suppress("UNUSED_PARAMETER") // texture handling of the model is up to the pack itself here
    @Synchronized
    fun forceDefineModel(item: class_1792, cmd: Int, modelPath: class_2960, respectModelTextures: Boolean): PolymerModelData {
        val data = PolymerModelData(item, cmd, modelPath)
        models.getOrPut(item) { TreeMap() }[cmd] = data
        return data
    }

    /** Finds the mod's root through the classpath fabric.mod.json with that id; true if it has an assets/ folder. */
    @Synchronized
    fun addAssetSource(modId: String): Boolean {
        val loader = Thread.currentThread().contextClassLoader ?: javaClass.classLoader
        for (url in loader.getResources("fabric.mod.json")) {
            val id = runCatching {
                url.openStream().reader().use { JsonParser.parseReader(it).asJsonObject.get("id")?.asString }
            }.getOrNull()
            if (id != modId) continue
            val location = when (url.protocol) {
                "file" -> Path.of(url.toURI()).parent
                "jar" -> Path.of((url.openConnection() as JarURLConnection).jarFileURL.toURI())
                else -> continue
            }
            if (!withRoot(location) { Files.isDirectory(it.resolve("assets")) }) return false
            assetSources[modId] = location
            return true
        }
        return false
    }

    /** Builds the whole pack into [output] (a zip); false if anything failed. */
    @Synchronized
    fun build(output: Path): Boolean = try {
        val pack = PackFiles()
        pack.addData("pack.mcmeta", """{"pack":{"pack_format":34,"description":"Server resources"}}""".toByteArray())
        for (location in assetSources.values) withRoot(location) { root -> copyAssets(root, pack) }
        for (listener in creationEvent.invokers()) listener.accept(pack)
        for ((item, byCmd) in models) {
            val id = class_7923.field_41178.method_10221(item)
            val overrides = JsonArray()
            for ((cmd, data) in byCmd) overrides.add(JsonObject().apply {
                add("predicate", JsonObject().apply { addProperty("custom_model_data", cmd) })
                addProperty("model", data.modelPath().toString())
            })
            val json = JsonObject().apply {
                addProperty("parent", "minecraft:item/generated")
                add("textures", JsonObject().apply { addProperty("layer0", "${id.method_12836()}:item/${id.method_12832()}") })
                add("overrides", overrides)
            }
            pack.addData("assets/${id.method_12836()}/models/item/${id.method_12832()}.json", json.toString().toByteArray())
        }
        output.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        val tmp = output.resolveSibling("${output.fileName}.tmp")
        ZipOutputStream(Files.newOutputStream(tmp)).use { zip ->
            for ((path, bytes) in pack.files) {
                zip.putNextEntry(ZipEntry(path).apply { time = 0L }) // fixed time: same content, same sha1
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        Files.move(tmp, output, StandardCopyOption.REPLACE_EXISTING)
        true
    } catch (e: Exception) {
        System.err.println("Polymer resource pack build failed: $e")
        false
    }

    private fun copyAssets(root: Path, pack: ResourcePackBuilder) {
        val assets = root.resolve("assets")
        if (!Files.isDirectory(assets)) return
        Files.walk(assets).use { paths ->
            paths.filter { Files.isRegularFile(it) }.sorted().forEach {
                pack.addData(root.relativize(it).toString().replace('\\', '/'), Files.readAllBytes(it))
            }
        }
    }

    /** Runs [action] on the root of a mod directory, or of a jar (opened for the call). */
    private fun <R> withRoot(location: Path, action: (Path) -> R): R =
        if (Files.isDirectory(location)) action(location)
        else FileSystems.newFileSystem(location).use { action(it.getPath("/")) }

    private class PackFiles : ResourcePackBuilder {
        val files = LinkedHashMap<String, ByteArray>()

        override fun addData(path: String, data: ByteArray): Boolean {
            val parts = path.split('/')
            if (path.contains('\\') || parts.any { it.isEmpty() || it == "." || it == ".." }) return false
            files[path] = data.copyOf()
            return true
        }
    }
}
