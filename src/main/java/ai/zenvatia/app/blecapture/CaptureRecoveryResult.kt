/*
 * Groups the sidecars still pending after recovery with counts of the failed and incomplete ones.
 */
package ai.zenvatia.app.blecapture

data class CaptureRecoveryResult(
    val pending: List<CaptureSidecar>,
    val failedCount: Int,
    val incompleteCount: Int
)
