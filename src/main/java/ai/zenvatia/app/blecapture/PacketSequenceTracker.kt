/*
 * Counts received audio frames and estimates lost ones from gaps in a sequence number that runs
 * from 1 to 65535 and then wraps to 1. Call observe once per frame; it returns a fresh snapshot
 * each time. Call reset before a new stream.
 */
package ai.zenvatia.app.blecapture

internal class PacketSequenceTracker {
    private var received = 0L
    private var lost = 0L
    private var lastSequence: Int? = null
    private var sequenceSupport: Boolean? = null

    fun reset() {
        received = 0
        lost = 0
        lastSequence = null
        sequenceSupport = null
    }

    fun observe(frame: DecodedAudioFrame): PacketSequenceStats {
        received += 1
        if (!frame.hasSequence || frame.sequence == null) {
            if (sequenceSupport == null) {
                sequenceSupport = false
            }
            return snapshot()
        }

        sequenceSupport = true
        val sequence = frame.sequence
        // Out-of-range values still count as received, but they leave loss tracking untouched.
        if (sequence !in 1..65535) {
            return snapshot()
        }

        val previous = lastSequence
        if (previous != null) {
            // Sequence numbers wrap from 65535 back to 1.
            val expected = if (previous == 65535) 1 else previous + 1
            if (sequence != expected) {
                // Example: a previous value of 65534 expects 65535, so receiving 2 gives (65536 -
                // 65535) + (2 - 1) = 2 lost.
                val gap =
                    if (sequence > expected) {
                        sequence - expected
                    } else {
                        (65536 - expected) + (sequence - 1)
                    }
                // A gap of 32768 or more is treated as a stale or reordered frame: no loss is
                // added and lastSequence is kept.
                if (gap in 1 until 32768) {
                    lost += gap.toLong()
                    lastSequence = sequence
                }
                return snapshot()
            }
        }
        lastSequence = sequence
        return snapshot()
    }

    fun snapshot(): PacketSequenceStats =
        PacketSequenceStats(
            received = received,
            lost = lost,
            lastSequence = lastSequence,
            sequenceSupport = sequenceSupport == true,
        )
}
