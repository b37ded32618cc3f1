package cli

import ge.devtool.app.storage.SecretRedaction

/**
 * A [LogSink] that redacts secrets from every message before forwarding it to the stdout or stderr sink.
 * [log] goes to stdout only when verbose; the other calls always go to stderr. The sinks are constructor
 * parameters; the stderr sink defaults to `System.err.println`.
 */
class RedactingSink(
    private val verbose: Boolean,
    private val stdoutSink: (String) -> Unit,
    private val stderrSink: (String) -> Unit = System.err::println,
) : LogSink {

    override fun logAlways(message: String) = stderrSink(SecretRedaction.redact(message))

    /**
     * Only log() depends on verbose; logAlways and logError always go to stderr, so they never mix
     * into stdout output.
     */
    override fun log(message: String) = (if (verbose) stdoutSink else stderrSink)(SecretRedaction.redact(message))

    override fun logError(message: String) = stderrSink(SecretRedaction.redact(message))
}
