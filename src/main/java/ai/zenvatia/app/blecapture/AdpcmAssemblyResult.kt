/*
 * Outcome of one push: frames, leftover bytes, optional error code.
 */
package ai.zenvatia.app.blecapture

data class AdpcmAssemblyResult(
  val frames: List<ByteArray>,
  val bufferedBytes: Int,
  val errorCode: String? = null,
)
