package ai.zenvatia.app.blecapture

/**
 * Exclusive upper bound, so accepted values run from 1 to 2^53 - 1, the range a JavaScript number
 * represents exactly.
 */
private const val maxSafeInteger = 9_007_199_254_740_992L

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
        require(accountEpoch in 1 until maxSafeInteger)
        require(connectionEpoch in 1 until maxSafeInteger)
    }

    companion object {
        fun fromLongs(accountEpoch: Long, connectionEpoch: Long): BleLeaseToken? {
            if (accountEpoch !in 1 until maxSafeInteger || connectionEpoch !in 1 until maxSafeInteger) {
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
            // Largest integer a JavaScript number holds exactly (2^53 - 1).
            if (accountEpoch > 9_007_199_254_740_991.0 || connectionEpoch > 9_007_199_254_740_991.0) {
                return null
            }
            // Every check has passed, so toLong() is exact and fromLongs cannot return null here.
            return fromLongs(accountEpoch.toLong(), connectionEpoch.toLong())
        }
    }
}
