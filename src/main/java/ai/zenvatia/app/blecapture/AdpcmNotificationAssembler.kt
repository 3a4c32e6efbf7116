/*
 * Rebuilds ADPCM frames from a stream of notification chunks that may split or join frames. Each
 * push appends the chunk to one held buffer and then reads headers in a loop. A header may start
 * with an "8K" tag, and it gives the frame length. Every complete frame is cut off, and any
 * partial tail is kept for the next push. A bad header, a sample-rate mismatch or buffer overflow
 * drops all held bytes and returns an error code with the frames cut so far.
 */
package ai.zenvatia.app.blecapture

class AdpcmNotificationAssembler(
  private val packetSequence: Boolean = false,
  private val sampleRateHz: Int? = null,
  private val maxFrameBytes: Int = 1024,
  private val maxBufferBytes: Int = 2048,
) {
  private var buffer = ByteArray(0)

  init {
    require(sampleRateHz == null || sampleRateHz == 8000 || sampleRateHz == 16000)
    { "sampleRateHz must be 8000, 16000, or null" }
  }

  fun reset(): Int {
    val dropped = buffer.size
    buffer = ByteArray(0)
    return dropped
  }

  fun bufferedBytes(): Int = buffer.size

  fun push(chunk: ByteArray): AdpcmAssemblyResult {
    if (chunk.isEmpty()) {
      return AdpcmAssemblyResult(emptyList(), buffer.size, "EMPTY_NOTIFICATION")
    }
    // Counts held plus incoming bytes, e.g. 2000 held + 100 new = 2100 > 2048 discards both.
    if (buffer.size + chunk.size > maxBufferBytes) {
      reset()
      return AdpcmAssemblyResult(emptyList(), 0, "NOTIFICATION_BUFFER_OVERFLOW")
    }

    buffer += chunk
    val frames = mutableListOf<ByteArray>()
    while (buffer.isNotEmpty()) {
      // With fewer than two bytes the "8K" tag cannot be checked, so it waits for more data.
      if (buffer.size < 2) return AdpcmAssemblyResult(frames, buffer.size)
      // 8 kHz frames carry an "8K" tag ahead of the regular 4-byte header
      val tagged = buffer[0] == '8'.code.toByte() && buffer[1] == 'K'.code.toByte()
      // With no rate set, the tag decides. A rate of 8000 demands the tag, while 16000 reads tag
      // bytes as an ordinary 4-byte header.
      val is8k = sampleRateHz == 8000 || (sampleRateHz == null && tagged)
      if (is8k && !tagged) {
        reset()
        return AdpcmAssemblyResult(frames, 0, "UNEXPECTED_ADPCM_SAMPLE_RATE")
      }

      val headerLength = if (is8k) 6 else 4
      if (buffer.size < headerLength) return AdpcmAssemblyResult(frames, buffer.size)

      val predictorIndex = buffer[if (is8k) 4 else 2].toInt() and 0xff
      if (predictorIndex > 88) {
        reset()
        return AdpcmAssemblyResult(frames, 0, "INVALID_PREDICTOR_INDEX")
      }

      val payloadLength = buffer[if (is8k) 5 else 3].toInt() and 0xff
      // For example, a 4-byte header with payload 100 and packetSequence on gives 106 bytes.
      val frameLength = headerLength + payloadLength + if (packetSequence) 2 else 0
      if (payloadLength <= 0 || frameLength > maxFrameBytes) {
        reset()
        return AdpcmAssemblyResult(frames, 0, "INVALID_DECLARED_FRAME_LENGTH")
      }
      if (buffer.size < frameLength) return AdpcmAssemblyResult(frames, buffer.size)

      frames.add(buffer.copyOfRange(0, frameLength))
      // The rest becomes the new buffer, so a push ending exactly on a frame boundary reports 0
      // buffered.
      buffer = buffer.copyOfRange(frameLength, buffer.size)
    }
    return AdpcmAssemblyResult(frames, 0)
  }
}
