/*
 * Holds one decoded frame as little-endian 16-bit PCM, with an optional sequence number.
 */
package ai.zenvatia.app.blecapture

internal data class DecodedAudioFrame(
  val pcm16Le: ByteArray,
  val sourceSampleRateHz: Int,
  val hasSequence: Boolean,
  val sequence: Int?,
  val format: String,
)
