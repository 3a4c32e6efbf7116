/*
 * Holds the hardware profile, system id and target id to expect.
 */
package ai.zenvatia.app.blecapture

internal data class SharedOtaExpectedIdentity(
    val hardwareProfile: String,
    val systemId: String,
    val targetId: String,
)
