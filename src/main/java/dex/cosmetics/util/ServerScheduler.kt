/*
 * Runs one-shot actions after a delay counted in server ticks. schedule queues a task with its
 * countdown. A handler registered once on the end-of-tick event lowers every countdown, removes
 * the tasks that are due, and then runs them.
 */
package dex.cosmetics.util

import dex.cosmetics.DexCosmetics
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import kotlin.math.max

/** Server-tick scheduler for one-shot delayed actions. */
object ServerScheduler {

    private data class Task(var ticksLeft: Int, val action: () -> Unit)

    private val queue = ArrayDeque<Task>()
    private var registered = false

    fun register() {
        if (registered) return
        registered = true
        ServerTickEvents.END_SERVER_TICK.register { _ ->
            if (queue.isEmpty()) return@register
            val iter = queue.iterator()
            val ready = ArrayList<Task>()
            while (iter.hasNext()) {
                val t = iter.next()
                t.ticksLeft--
                if (t.ticksLeft <= 0) {
                    ready.add(t)
                    iter.remove()
                }
            }
            // Due tasks are removed before any of them run, so an action that schedules another
            // task adds it without disturbing the loop. A task that throws is logged, and the
            // remaining tasks still run.
            for (t in ready) {
                try {
                    t.action()
                } catch (e: Throwable) {
                    DexCosmetics.LOGGER.error("Scheduled task threw", e)
                }
            }
        }
    }

    /** Runs [action] once after [ticks] server ticks (at least 1). */
    fun schedule(ticks: Int, action: () -> Unit) {
        // A delay of zero or less becomes 1, so the action runs at the next end of tick.
        queue.add(Task(max(1, ticks), action))
    }
}
