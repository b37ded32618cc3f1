/*
 * Holds TestManagementSettings together with a nullable from string.
 */
package cli

import ge.devtool.app.testmanagement.model.TestManagementSettings

data class FoundSettings(val settings: TestManagementSettings, val from: String?)
