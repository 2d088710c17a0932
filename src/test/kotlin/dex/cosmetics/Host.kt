package dex.cosmetics

import example.ExampleServer
import java.nio.file.Files
import java.nio.file.Path

/** Starts the mod as the example server does, in a fresh run folder, and keeps every line the host printed. */
class Host(mods: Set<String> = emptySet(), val dir: Path = Files.createTempDirectory("dex-run")) {
    val out = ArrayList<String>()
    val example = ExampleServer(dir, mods) { out += it }

    /** Runs console lines as the example reads them; returns the lines they printed. */
    fun run(vararg lines: String): List<String> {
        val from = out.size
        for (line in lines) example.line(line)
        return out.subList(from, out.size).toList()
    }
}
