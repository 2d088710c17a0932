// Stand-in for Polymer's SimpleEvent: an ordered list of listeners that callers iterate.
package eu.pb4.polymer.common.api.events

import java.util.concurrent.CopyOnWriteArrayList

class SimpleEvent<T> {
    private val listeners = CopyOnWriteArrayList<T>()

    fun register(listener: T) {
        listeners.add(listener)
    }

    /** The listeners in registration order (a snapshot). */
    fun invokers(): List<T> = listeners.toList()
}
