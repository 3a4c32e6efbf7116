package ai.zenvatia.app.blecapture

/**
 * Decodes one whole frame from AdpcmNotificationAssembler: an optional "8K" tag, the int16
 * predicted sample, the step index, the payload length N, N payload bytes holding 2N IMA ADPCM
 * samples (low nibble first) and, with packetSequence, a uint16 sequence; multi-byte fields are
 * little-endian. 8 kHz frames come out doubled to 16 kHz, each sample written twice, so every
 * decoded frame is 16 kHz mono PCM16.
 */
internal object AdpcmFrameDecoder {
  /**
   * The IMA ADPCM step table has 89 entries, so the step index always stays within 0..88.
   */
  private val STEP_SIZES = intArrayOf(
    7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
    73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
    449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
    2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630,
    9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767,
  )
  /**
   * This table is indexed by the three magnitude bits only. The sign bit never changes the index.
   */
  private val INDEX_ADJUSTMENTS = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8)

  /** The same rate rule as the assembler: a fixed 8000 expects the tag, null follows it. */
  fun decode(frame: ByteArray, packetSequence: Boolean, sampleRateHz: Int?): DecodedAudioFrame {
    // A fixed 16000 never strips a leading "8K". Such a frame is then read from byte 0.
    val tagged = frame.size >= 2 && frame[0] == '8'.code.toByte() && frame[1] == 'K'.code.toByte()
    val is8k = sampleRateHz == 8000 || (sampleRateHz == null && tagged)
    val header = if (is8k) 2 else 0
    // The low byte is masked and the high byte is not, so the int16 keeps its sign. For example,
    // bytes 0x00, 0xFF give -256.
    var predicted = (frame[header].toInt() and 0xff) or (frame[header + 1].toInt() shl 8)
    var index = frame[header + 2].toInt() and 0xff
    // The frame must hold header + 4 + N bytes, plus 2 more with a sequence. A shorter array
    // throws ArrayIndexOutOfBoundsException.
    val payloadLength = frame[header + 3].toInt() and 0xff
    val repeat = if (is8k) 2 else 1
    // N bytes hold 2N samples of 2 bytes each, written repeat times. For example, N = 100 at 8 kHz
    // gives 800 bytes.
    val pcm = ByteArray(payloadLength * 2 * 2 * repeat)
    var offset = 0
    for (i in 0 until payloadLength) {
      val packed = frame[header + 4 + i].toInt() and 0xff
      for (half in 0..1) {
        val nibble = (packed shr (4 * half)) and 0x0f
        val step = STEP_SIZES[index]
        // The difference is step/8 plus step, step/2 or step/4 for each magnitude bit. For
        // example, step 16 with nibble 7 gives 2 + 16 + 8 + 4 = 30.
        var difference = step shr 3
        if (nibble and 4 != 0) difference += step
        if (nibble and 2 != 0) difference += step shr 1
        if (nibble and 1 != 0) difference += step shr 2
        predicted = (if (nibble and 8 != 0) predicted - difference else predicted + difference)
          .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
        // The index is clamped to the table. Repeated large nibbles stop at 88, and repeated small
        // ones stop at 0.
        index = (index + INDEX_ADJUSTMENTS[nibble and 7]).coerceIn(0, STEP_SIZES.size - 1)
        repeat(repeat) {
          pcm[offset++] = predicted.toByte()
          pcm[offset++] = (predicted shr 8).toByte()
        }
      }
    }
    val sequenceOffset = header + 4 + payloadLength
    val sequence = if (packetSequence) {
      (frame[sequenceOffset].toInt() and 0xff) or ((frame[sequenceOffset + 1].toInt() and 0xff) shl 8)
    } else {
      null
    }
    return DecodedAudioFrame(
      pcm16Le = pcm,
      sourceSampleRateHz = if (is8k) 8000 else 16000,
      hasSequence = packetSequence,
      sequence = sequence,
      format = "adpcm",
    )
  }
}
