/*
 * Shared JSON settings for events and artifacts: unknown keys are ignored, null fields are omitted
 * and output is compact.
 */
package ge.devtool.app.model

import kotlinx.serialization.json.Json

/** The JSON of the event stream and the artifacts: a "type" field names each event. */
val wireJson = Json {
    classDiscriminator = "type"
    ignoreUnknownKeys = true
    explicitNulls = false
    prettyPrint = false
}
