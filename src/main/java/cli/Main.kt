package cli

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.SecretRedaction
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // Turn off file logging before anything can log.
    AppLogger.setEnabled(false)
    val code = try {
        when (args.firstOrNull()) {
            "zephyr" -> ZephyrCommand().run(args)
            "suites" -> SuitesCommand().run(args)
            "screenshots" -> ScreenshotsCommand().run(args)
            "help", "--help", "-h" -> {
                println(CommandLineParser.usage())
                // Returning skips exitProcess, so help ends normally with status 0.
                return
            }
            else -> runDefault(args)
        }
    } catch (exception: CliException) {
        // The usage text is appended only when the exception asks for it.
        val message = if (exception.showUsage()) "${exception.message}\n${CommandLineParser.usage()}" else exception.message.orEmpty()
        printError(message)
        // Usage and argument errors exit with 2; any other failure exits with 1.
        2
    } catch (exception: IllegalArgumentException) {
        printError(exception.message.orEmpty())
        2
    } catch (exception: Throwable) {
        // Falls back to toString so a throwable without a message still prints something.
        printError(exception.message ?: exception.toString())
        1
    }
    exitProcess(code)
}

/** The default invocation: parse the test-run command, apply the CI environment, and execute it through a shared runner. */
private fun runDefault(args: Array<String>): Int {
    val parsed = CommandLineParser.parseCommand(args)
    // The CI environment variable is passed in so a plain run becomes a CI run.
    val resolved = parsed.copy(options = CommandLineParser.applyCiEnvironment(parsed.options, System.getenv("CI")))
    val options = resolved.options
    // Verbose output renders JSONL events as console lines; otherwise each line is printed
    // verbatim.
    val eventSink: (String) -> Unit = if (options.pretty) EventRenderer { println(it) }::renderLine else ::println
    val events = LineBroadcaster(eventSink)
    // Without --pretty, diagnostic log lines go to stderr; with it they join the console output on stdout.
    val sink = RedactingSink(options.pretty, events::emit)
    val result = CliCommandRequest(
        wdaUrl = options.wdaUrl,
        wdaTimeoutMs = options.wdaTimeoutMs,
        wdaStrict = options.wdaStrict,
        wdaUnavailableRemedy = SdkCheck.Enforced(options.iosDriverMode, "Add the Dev Scenario SDK to the app, or pass --ios-driver-mode wda to skip this check."),
        sink = sink,
        announcePlatform = SavedFiles.Companion::announce,
    ).execute(options, events)
    // Summary lines go through log(), so they reach stdout only when verbose.
    return RunSummary.finish(result, resolved, sink::log)
}

private fun printError(text: String) {
    // Errors are redacted too, since exception messages can carry secrets.
    System.err.println(SecretRedaction.redact(text))
}
