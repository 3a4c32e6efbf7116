package ai.zenvatia.app.blecapture

/**
 * Exact account/connection lease snapshot carrying IEEE-754-safe positive
 * integers across the JavaScript bridge. Companion factories enforce the
 * construction boundary, so failed Kotlin construction is a defect rather
 * than an ordinary command failure.
 */
internal data class BleLeaseToken(
    val accountEpoch: Long,
    val connectionEpoch: Long,
) {
    init {
        // Factories check the same ranges first, so a throw here means a direct constructor call
        // passed an out-of-range epoch.
        require(accountEpoch in 1..MAX_SAFE_JS_INTEGER)
        require(connectionEpoch in 1..MAX_SAFE_JS_INTEGER)
    }

    companion object {
        fun fromLongs(accountEpoch: Long, connectionEpoch: Long): BleLeaseToken? {
            if (accountEpoch !in 1..MAX_SAFE_JS_INTEGER || connectionEpoch !in 1..MAX_SAFE_JS_INTEGER) {
                return null
            }
            return BleLeaseToken(accountEpoch, connectionEpoch)
        }

        fun fromJsNumbers(accountEpoch: Double, connectionEpoch: Double): BleLeaseToken? {
            if (!accountEpoch.isFinite() || !connectionEpoch.isFinite()) {
                return null
            }
            // Rejects fractions such as 3.5 before toLong() would silently truncate them to 3.
            if (accountEpoch % 1.0 != 0.0 || connectionEpoch % 1.0 != 0.0) {
                return null
            }
            // Zero and negatives fail here; this also rejects -0.0, which compares equal to 0.0.
            if (accountEpoch <= 0.0 || connectionEpoch <= 0.0) {
                return null
            }
            if (accountEpoch > MAX_SAFE_JS_INTEGER.toDouble() || connectionEpoch > MAX_SAFE_JS_INTEGER.toDouble()) {
                return null
            }
            // Every check has passed, so toLong() is exact and fromLongs cannot return null here.
            return fromLongs(accountEpoch.toLong(), connectionEpoch.toLong())
        }
    }
}
