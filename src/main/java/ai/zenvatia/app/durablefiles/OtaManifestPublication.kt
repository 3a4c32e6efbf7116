/*
 * Pairs a publication status with the manifest text returned to the caller.
 */
package ai.zenvatia.app.durablefiles

data class OtaManifestPublication(
  val status: OtaManifestPublicationStatus,
  val manifest: String,
)
