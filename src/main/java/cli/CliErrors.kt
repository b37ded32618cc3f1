package cli

/**
 * All command-line mistakes go through usageError, so they share one CliException form.
 */
object CliErrors {
    /** Builds the exception for a malformed command line. */
    fun usageError(message: String): CliException = CliException(message, true)
}
