/*
 * Publication outcomes, each with the lowercase string sent across the bridge.
 */
package ai.zenvatia.app.durablefiles

enum class OtaManifestPublicationStatus(
  val wireValue: String,
) {
  CREATED("created"),
  EXISTING("existing"),
  RECOVERED("recovered"),
}
