/*
 * Holds a rejection code, a readable message and whether the refusal is recoverable.
 */
package ai.zenvatia.app.blecapture

internal data class BleDebugCommandRejection(
    val code: String,
    val message: String,
    val recoverable: Boolean,
)
