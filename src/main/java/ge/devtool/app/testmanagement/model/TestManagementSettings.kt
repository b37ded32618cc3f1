package ge.devtool.app.testmanagement.model

import kotlinx.serialization.Serializable

/** test-management.json: the Zephyr Scale server, the auto cycle's name template and fixed cycles per Jira project. */
@Serializable
data class TestManagementSettings(
    val baseUrl: String,
    val cycleName: String = "{project} {source} {date}",
    val cycles: Map<String, String> = emptyMap(),
)
