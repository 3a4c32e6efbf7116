/*
 * Inspection result for a run: optional manifest, temporaries, and recovery artifact strings.
 */
package ai.zenvatia.app.durablefiles

data class OtaRecoveryInspection(
  val manifest: String?,
  val temporaries: List<OtaRecoveryTemporary>,
  val recoveryArtifacts: List<String>,
)
