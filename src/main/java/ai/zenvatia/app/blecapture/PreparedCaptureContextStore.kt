package ai.zenvatia.app.blecapture

/**
 * Holds the most recently prepared capture context together with a generation
 * counter that advances on every prepare and clear.
 */
internal object PreparedCaptureContextStore {
    private val lock = Any()
    private var contextJson: String? = null
    private var generation = 0L

    fun prepare(rawContext: String?): PreparedCaptureContextSnapshot? {
        // Normalization runs outside the lock; invalid input returns null without advancing the
        // generation.
        val normalized = CaptureContextJsonCodec.normalizePrepared(rawContext) ?: return null
        synchronized(lock) {
            generation += 1
            contextJson = normalized
            return PreparedCaptureContextSnapshot(normalized, generation)
        }
    }

    fun clear(): Long = synchronized(lock) {
        // Clearing also advances the generation, so a snapshot taken before the clear never
        // matches afterwards.
        generation += 1
        contextJson = null
        return generation
    }

    fun snapshot(): PreparedCaptureContextSnapshot? = synchronized(lock) {
        // After a clear no snapshot is returned, though the generation stays advanced.
        val json = contextJson ?: return null
        return PreparedCaptureContextSnapshot(json, generation)
    }
}
