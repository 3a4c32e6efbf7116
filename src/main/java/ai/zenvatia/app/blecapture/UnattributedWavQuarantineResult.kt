/*
 * Pairs the count of quarantined files with the count that failed.
 */
package ai.zenvatia.app.blecapture

internal data class UnattributedWavQuarantineResult(
    val quarantinedCount: Int,
    val failedCount: Int,
)
