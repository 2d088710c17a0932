package dex.cosmetics

import example.ExampleServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/** Starts the mod as the example server does, in a fresh run folder, and keeps every line the host printed. */
class Host(mods: Set<String> = emptySet(), val dir: Path = Files.createTempDirectory("dex-run")) {
    /**
     * Every line the example server printed since start, never cleared.
     */
    val out = ArrayList<String>()
    val example = ExampleServer(dir, mods) { out += it }

    /** Runs console lines as the example reads them; returns the lines they printed. */
    fun run(vararg lines: String): List<String> {
        // Index before these lines, so only their output is returned.
        val from = out.size
        for (line in lines) example.line(line)
        // Copied, so later output does not change the returned list.
        return out.subList(from, out.size).toList()
    }
}

/** What the mod logs (slf4j-simple writes to standard error) while [block] runs. */
fun modLog(block: () -> Unit): String {
    val old = System.err
    val buf = ByteArrayOutputStream()
    // Autoflush, so nothing stays buffered when the stream is restored.
    System.setErr(PrintStream(buf, true))
    // Standard error is restored even if block throws.
    try { block() } finally { System.setErr(old) }
    return buf.toString()
}
