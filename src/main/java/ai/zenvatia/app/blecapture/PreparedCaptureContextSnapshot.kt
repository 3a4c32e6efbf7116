/*
 * Pairs a prepared context's JSON with the generation it came from.
 */
package ai.zenvatia.app.blecapture

internal data class PreparedCaptureContextSnapshot(
    val json: String,
    val generation: Long,
)
