/*
 * Pairs a context JSON string with its integer intent code in one immutable value.
 */
package ai.zenvatia.app.blecapture

internal data class FrozenCaptureContextJson(
  val json: String,
  val captureIntent: Int,
)
