/*
 * Carries the CLI's output channels; LineBroadcaster's lock keeps lines from concurrent device
 * threads from interleaving.
 */
package cli

/** Where diagnostic lines go: [log] follows --pretty, the others always reach stderr. */
interface LogSink {
    fun log(message: String)
    fun logAlways(message: String)
    fun logError(message: String)
}

/** Hands every JSONL line to one sink, a line at a time, from whichever device thread emits it. */
class LineBroadcaster(private val sink: (String) -> Unit) {
    @Synchronized
    fun emit(line: String) = sink(line)
}

object UsageFooter {
    fun text(): String = ZephyrUsage.INSTANCE.zephyrUsage
}
