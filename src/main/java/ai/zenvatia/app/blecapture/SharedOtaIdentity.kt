/*
 * Pairs an update's id, release and firmware SHA-256 with hardware, system and target ids.
 */
package ai.zenvatia.app.blecapture

internal data class SharedOtaIdentity(
    val updateId: String,
    val release: String,
    val firmwareSha256: String,
    val hardwareProfile: String,
    val systemId: String,
    val targetId: String,
)
