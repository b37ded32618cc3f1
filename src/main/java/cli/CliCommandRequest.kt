package cli

class CliCommandRequest(
    private val wdaUrl: String,
    private val wdaTimeoutMs: Long,
    private val wdaStrict: Boolean,
    private val wdaUnavailableRemedy: SdkCheck,
    private val sink: LogSink,
    private val announcePlatform: (Platform, SavedFiles) -> String?,
) {
    fun execute(options: RunOptions, maestro: LineBroadcaster): Int = throw CliException("run isn't there yet.")
}

object RunSummary {
    fun finish(result: Int, args: CliRunArgs, log: (String) -> Unit): Int = result
}
