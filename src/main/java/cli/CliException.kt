/*
 * A command-line error that also says whether the usage should follow.
 */
package cli

/** A command-line failure; Main prints the usage after it when [showUsage] says so, and exits 2. */
class CliException(message: String, private val showUsage: Boolean = false) : RuntimeException(message) {
    fun showUsage(): Boolean = showUsage
}
