/*
 * Serializable branch and commit pair; either defaults to null when absent.
 */
package cli

@kotlinx.serialization.Serializable
data class Revision(val branch: String? = null, val commit: String? = null)
