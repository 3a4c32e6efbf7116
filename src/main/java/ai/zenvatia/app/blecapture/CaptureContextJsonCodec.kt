/*
 * Validates capture context JSON in two stages. A prepared context is checked against size, type
 * and range limits and rebuilt with only the recognized keys. At capture start, freezePrepared
 * normalizes it again, reconciles the device fields with the connected device and adds the capture
 * id, start time and generation. Later, normalizeFrozen checks those stamps against the expected
 * capture id and repeats the prepared checks. A failed check, a malformed account id or a JSON
 * parse error yields null rather than an exception.
 */
package ai.zenvatia.app.blecapture

import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * Validates and normalizes capture context JSON. A prepared context is frozen at capture start
 * by stamping it with the capture id, start time and context generation.
 */
internal object CaptureContextJsonCodec {
    private const val KEY_CAPTURE_INTENT = "captureIntent"
    private const val KEY_ACCOUNT_ID = "accountId"
    private const val KEY_PERIPHERAL_ID = "peripheralId"
    private const val KEY_SYSTEM_ID = "systemId"
    private const val KEY_DEVICE_BINDING_ID = "deviceBindingId"
    private const val KEY_HARDWARE_MODEL = "hardwareModel"
    private const val KEY_SOURCE_CODEC = "sourceCodec"
    private const val KEY_SOURCE_SAMPLE_RATE_HZ = "sourceSampleRateHz"
    private const val KEY_CAPTURE_ID = "captureId"
    private const val KEY_STARTED_AT = "startedAt"
    private const val KEY_CONTEXT_GENERATION = "contextGeneration"
    private const val MAX_ACCOUNT_ID_LENGTH = 64
    private const val MAX_CAPTURE_ID_LENGTH = 128
    private const val MAX_CONTEXT_BYTES = 8192

    // Optional string fields with their maximum trimmed length.
    private val OPTIONAL_STRING_FIELDS = listOf(
        KEY_PERIPHERAL_ID to 256,
        KEY_SYSTEM_ID to 256,
        KEY_DEVICE_BINDING_ID to 128,
        KEY_HARDWARE_MODEL to 256,
        KEY_SOURCE_CODEC to 64
    )

    /**
     * Builds a new JSON string that holds only the intent, the account id and the listed optional
     * fields. Unknown keys, including any capture id or start time, are dropped, so callers that
     * need the frozen fields must add them back, as normalizeFrozen does.
     */
    fun normalizePrepared(rawContext: String?): String? {
        val text = rawContext?.trim().orEmpty()
        if (text.isEmpty()) return null
        // The limit counts the UTF-8 bytes of the trimmed text, so multibyte characters use up the
        // 8192 budget faster than the character count suggests.
        if (text.toByteArray(Charsets.UTF_8).size > MAX_CONTEXT_BYTES) {
            return null
        }
        return try {
            val source = JSONObject(text)
            // exactInt accepts only JSON numbers with no fractional part. So 2 and 2.0 pass, while
            // 2.5 or the string "2" reject the whole context.
            val intent = source.exactInt(KEY_CAPTURE_INTENT) ?: return null
            if (intent !in 0..3) return null
            val accountText = source.requiredString(KEY_ACCOUNT_ID, MAX_ACCOUNT_ID_LENGTH)
                ?: return null
            val accountId = runCatching { UUID.fromString(accountText) }.getOrNull() ?: return null
            // UUID.fromString also accepts shortened forms such as 1-1-1-1-1. Comparing its
            // canonical text with the input, ignoring case, rejects those, and the stored id is
            // the lowercase canonical form.
            if (!accountId.toString().equals(accountText, ignoreCase = true)) return null

            val accepted = JSONObject()
            accepted.put(KEY_CAPTURE_INTENT, intent)
            accepted.put(KEY_ACCOUNT_ID, accountId.toString())
            for ((key, maxLength) in OPTIONAL_STRING_FIELDS) {
                // Absent or JSON-null optional fields are skipped. A present field that is not a
                // string, is blank after trimming or is too long fails the whole context.
                if (!source.has(key) || source.isNull(key)) continue
                val value = source.requiredString(key, maxLength) ?: return null
                accepted.put(key, value)
            }
            if (source.has(KEY_SOURCE_SAMPLE_RATE_HZ) &&
                !source.isNull(KEY_SOURCE_SAMPLE_RATE_HZ)
            ) {
                val value = source.exactInt(KEY_SOURCE_SAMPLE_RATE_HZ) ?: return null
                // The sample rate must lie within 1000..384000 Hz inclusive.
                if (value !in MIN_SAMPLE_RATE_HZ..MAX_SAMPLE_RATE_HZ) return null
                accepted.put(KEY_SOURCE_SAMPLE_RATE_HZ, value)
            }
            accepted.toString()
        } catch (_: JSONException) {
            null
        }
    }

    /**
     * Returns null when the capture id is blank, the start time is not positive, no snapshot is
     * given or the snapshot's JSON fails normalizePrepared.
     */
    fun freezePrepared(
        preparedContext: PreparedCaptureContextSnapshot?,
        captureId: String,
        startedAt: Long,
        deviceAddress: String?,
        modelNumber: String?,
        advertisementName: String?
    ): String? {
        if (captureId.isBlank() || startedAt <= 0L) return null
        if (preparedContext == null) return null
        val normalized = normalizePrepared(preparedContext.json) ?: return null
        return try {
            val context = JSONObject(normalized)
            val captured = deviceAddress?.trim().orEmpty()
            if (captured.isNotEmpty()) {
                // Identity fields are dropped only when the prepared context named a different
                // peripheral. An empty prepared id keeps them. Either way, the connected address
                // then replaces the peripheral id.
                val preparedAddress = context.optString(KEY_PERIPHERAL_ID).trim()
                if (preparedAddress.isNotEmpty() &&
                    !preparedAddress.equals(captured, ignoreCase = true)
                ) {
                    // A different device address drops the prepared device identity fields.
                    context.remove(KEY_SYSTEM_ID)
                    context.remove(KEY_DEVICE_BINDING_ID)
                    context.remove(KEY_HARDWARE_MODEL)
                }
                context.put(KEY_PERIPHERAL_ID, captured)
            }
            (modelNumber?.trim().orEmpty().ifEmpty {
                advertisementName?.trim().orEmpty()
            }).takeIf(String::isNotEmpty)?.let { context.put(KEY_HARDWARE_MODEL, it) }
            context.put(KEY_CAPTURE_ID, captureId)
            context.put(KEY_STARTED_AT, startedAt)
            // The generation comes from the snapshot, not from the JSON, because normalizePrepared
            // has already stripped any such key.
            context.put(KEY_CONTEXT_GENERATION, preparedContext.generation)
            context.toString()
        } catch (_: JSONException) {
            null
        }
    }

    /**
     * Accepts only text whose capture id matches the expected one exactly and whose start time and
     * generation are positive whole numbers. Returns the rebuilt JSON together with its intent.
     */
    fun normalizeFrozen(rawContext: String?, expectedCaptureId: String): FrozenCaptureContextJson? {
        val text = rawContext?.trim().orEmpty()
        if (text.isEmpty() || expectedCaptureId.isBlank()) return null
        return try {
            val source = JSONObject(text)
            val captureId = source.requiredString(
                KEY_CAPTURE_ID,
                MAX_CAPTURE_ID_LENGTH
            ) ?: return null
            if (captureId != expectedCaptureId) return null
            val startedAt = source.exactLong(KEY_STARTED_AT)?.takeIf { it > 0L } ?: return null
            val generation =
                source.exactLong(KEY_CONTEXT_GENERATION)?.takeIf { it > 0L } ?: return null

            // Reuse the prepared-context validation, then add the frozen fields.
            val normalizedPrefix = normalizePrepared(text) ?: return null
            // The 8192-byte limit checked by normalizePrepared here covers the whole frozen text,
            // stamps included. Its output lacks the stamps, so they are put back from the values
            // read above.
            val frozen = JSONObject(normalizedPrefix)
            frozen.put(KEY_CAPTURE_ID, captureId)
            frozen.put(KEY_STARTED_AT, startedAt)
            frozen.put(KEY_CONTEXT_GENERATION, generation)
            FrozenCaptureContextJson(
                json = frozen.toString(),
                captureIntent = frozen.getInt(KEY_CAPTURE_INTENT),
            )
        } catch (_: JSONException) {
            null
        }
    }

    private fun JSONObject.requiredString(key: String, maxLength: Int): String? {
        // Non-string values yield null instead of being converted, so a numeric id fails.
        val value = (opt(key) as? String)?.trim().orEmpty()
        if (value.isEmpty()) return null
        if (value.length > maxLength) return null
        return value
    }

    private fun JSONObject.exactInt(key: String): Int? {
        val number = opt(key) as? Number ?: return null
        val value = number.toDouble()
        // The range is checked on the double before conversion, so out-of-range values are
        // rejected rather than clamped by toInt.
        if (!value.isFinite() || value < Int.MIN_VALUE || value > Int.MAX_VALUE) return null
        // A round trip through toInt detects fractions. For example, 44100.5 becomes 44100, which
        // no longer equals the input.
        if (value != value.toInt().toDouble()) return null
        return value.toInt()
    }

    private fun JSONObject.exactLong(key: String): Long? {
        val number = opt(key) as? Number ?: return null
        val value = number.toDouble()
        if (!value.isFinite() || value < Long.MIN_VALUE || value > Long.MAX_VALUE) return null
        if (value != value.toLong().toDouble()) return null
        return value.toLong()
    }

    private const val MIN_SAMPLE_RATE_HZ = 1_000
    private const val MAX_SAMPLE_RATE_HZ = 384_000
}
