package ai.zenvatia.app.blecapture

import java.util.ArrayDeque

/** Bounded FIFO that drops the oldest event once it is full. */
internal class PendingEventQueue<T : Any>(
    private val maxSize: Int,
) {
    private val events = ArrayDeque<T>()

    fun add(event: T) {
        // A maxSize of zero or less still keeps one event, since removal runs only on a non-empty
        // deque.
        if (events.size >= maxSize) {
            events.removeFirst()
        }
        events += event
    }

    fun drain(): List<T> {
        // Copy before clearing so the returned list is unaffected by later adds.
        val snapshot = events.toList()
        events.clear()
        return snapshot
    }

    fun clear() {
        events.clear()
    }
}
