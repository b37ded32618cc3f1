/*
 * Turns a command-line array into a validated RunConfig for the run command, and builds the usage
 * text. parseRun reads the arguments left to right with one index: each option it knows moves the
 * index by one or two, and any other option goes to a CliOptionParser instance, which keeps what
 * it reads until the loop ends. Only after the loop does it build device targeting, apply the
 * mutate settings and call the validator, in that order. parseCommand first gives a
 * ZephyrArgParser the arguments after "run", then parses what is left. applyCiEnvironment is a
 * separate step that the caller applies to a finished config.
 */
package cli

/**
 * Argument parsing for `devscenario run`; [parseCommand] first splits off the Zephyr options.
 */
object CommandLineParser {
    /**
     * Checked as the first branch of the when in parseAndroidDriverMode, so these values give a
     * warning and the shell mode instead of a usage error.
     */
    private val deprecatedDriverModes = setOf("on-device-ws", "ws", "websocket")

    /** Parses a `run` command line into a [RunConfig]. */
    fun parseRun(args: Array<String>): RunConfig {
        // Empty input and any first word other than "run" both end in a usage error, so parseRun
        // accepts only the run command.
        if (args.isEmpty()) throw CliErrors.usageError("No command given.")
        if (args[0] != "run") throw CliErrors.usageError("Unknown command: ${args[0]}")
        // The input path counts only when it sits right after "run" and does not start with "-".
        // For example, ["run", "app", "--pretty"] gives input "app" and the loop starts at 2,
        // while ["run", "--pretty"] gives "." and the loop starts at 1. A path placed after
        // options is treated as an option.
        val hasInput = args.size >= 2 && !args[1].startsWith("-")
        val inputPath = if (hasInput) args[1] else "."
        val optionParser = CliOptionParser()
        // newRunId() is called even when --run-id later replaces the value.
        var runId = newRunId()
        var artifactRoot: String? = null
        val env = mutableMapOf<String, String>()
        var timeoutMs: Long? = null
        var filterTag: String? = null
        var platform = Platform.ANDROID
        var timing = false
        var appId: String? = null
        var iosPhysical = false
        // Defaults that hold when the option is absent: WDA for iOS, the UIAutomator shell for
        // Android, and both fallbacks on.
        var iosDriverMode: IosDriverMode = IosDriverMode.WDA
        var androidDriverMode: AndroidDriverMode = AndroidDriverMode.UIAUTOMATOR_SHELL
        var androidCrossAppFallback = true
        var iosAutoFallback = true
        var waitTimeoutMs: Long? = null
        var withMocks = false
        var noMocks = false
        var pretty = false
        var profile: String? = null
        var preset: String? = null
        var scenarioName: String? = null
        var suiteName: String? = null
        var wantsCoverage = false
        var updateSnapshots = false

        // Skips "run" and, when present, the input path, so the loop sees only options.
        var index = if (hasInput) 2 else 1
        while (index < args.size) {
            val arg = args[index]
            // A repeated option overwrites the earlier value, except --env, which adds to the map.
            // Flags move the index by 1, and options with a value move it by 2.
            when (arg) {
                "--suite" -> { suiteName = valueAfter(args, index, arg); index += 2 }
                "--scenario" -> { scenarioName = valueAfter(args, index, arg); index += 2 }
                "--profile" -> { profile = valueAfter(args, index, arg); index += 2 }
                "--preset" -> { preset = valueAfter(args, index, arg); index += 2 }
                "--run-id" -> { runId = valueAfter(args, index, arg); index += 2 }
                "--artifact-root" -> { artifactRoot = valueAfter(args, index, arg); index += 2 }
                "--env" -> {
                    val v = valueAfter(args, index, arg)
                    // The split is at the first '=', so the value may itself contain '='. For
                    // example, "A=b=c" gives key "A" and value "b=c".
                    val e = v.indexOf('=')
                    // This rejects both a missing '=' (indexOf gives -1) and an empty key (for
                    // example "=x" gives 0).
                    if (e <= 0) throw CliErrors.usageError("--env requires KEY=VALUE format.")
                    // A repeated key keeps the last value given.
                    env[v.substring(0, e)] = v.substring(e + 1)
                    index += 2
                }
                "--timeout" -> { timeoutMs = valueAfter(args, index, arg).toLongOrNull()?.takeIf { it > 0 } ?: throw CliErrors.usageError("--timeout requires a positive number (milliseconds)."); index += 2 }
                "--wait-timeout-ms" -> { waitTimeoutMs = valueAfter(args, index, arg).toLongOrNull()?.takeIf { it > 0 } ?: throw CliErrors.usageError("--wait-timeout-ms requires a positive number (milliseconds)."); index += 2 }
                "--filter-tag" -> { val v = valueAfter(args, index, arg); if (v.isBlank()) throw CliErrors.usageError("--filter-tag requires a non-empty tag."); filterTag = v; index += 2 }
                "--platform" -> { platform = parsePlatform(valueAfter(args, index, arg)); index += 2 }
                "--app-id" -> { val v = valueAfter(args, index, arg); if (v.isBlank()) throw CliErrors.usageError("--app-id requires a non-empty bundle/package id."); appId = v; index += 2 }
                "--timing", "--timing-summary" -> { timing = true; index += 1 }
                "--ios-physical" -> { iosPhysical = true; index += 1 }
                "--ios-driver-mode" -> {
                    // The match ignores case and accepts several aliases for each mode. Any other
                    // value is a usage error.
                    iosDriverMode = when (valueAfter(args, index, arg).lowercase()) {
                        "in-app-sdk", "sdk", "inapp" -> IosDriverMode.IN_APP_SDK
                        "wda" -> IosDriverMode.WDA
                        else -> throw CliErrors.usageError("--ios-driver-mode must be wda or in-app-sdk.")
                    }
                    index += 2
                }
                "--android-driver-mode" -> { androidDriverMode = parseAndroidDriverMode(valueAfter(args, index, arg)); index += 2 }
                "--ios-auto-fallback" -> { iosAutoFallback = parseOnOff(valueAfter(args, index, arg), arg); index += 2 }
                "--android-cross-app-fallback" -> { androidCrossAppFallback = parseOnOff(valueAfter(args, index, arg), arg); index += 2 }
                "--with-mocks" -> { withMocks = true; index += 1 }
                "--no-mocks" -> { noMocks = true; index += 1 }
                "--pretty" -> { pretty = true; index += 1 }
                "--coverage" -> { wantsCoverage = true; index += 1 }
                "--update-screenshots" -> { updateSnapshots = true; index += 1 }
                else -> {
                    // Other options, such as --device and --devices, go to the shared option parser.
                    val consumed = optionParser.parseOption(args, index)
                    // The shared parser returns how many arguments it used, or null when it does
                    // not know the option. In the null case the option is a usage error.
                    if (consumed != null) { index += consumed } else {
                        throw CliErrors.usageError("Unknown option: $arg")
                    }
                }
            }
        }
        // Targeting is built once, after the loop, with the final platform. So --platform may come
        // before or after the device options with the same result.
        val resolved = optionParser.deviceOptions.buildTargeting(platform)
        // runMode is only RUN or UPDATE_SNAPSHOTS here. The CI mode is added later by
        // applyCiEnvironment.
        val config = RunConfig(
            projectPath = inputPath,
            device = resolved.deviceSerial,
            devices = resolved.deviceSerials,
            runId = runId,
            artifactRoot = artifactRoot,
            shard = resolved.shardMode,
            env = env,
            timeoutMs = timeoutMs,
            filterTag = filterTag,
            platform = platform,
            timing = timing,
            appId = appId,
            iosPhysical = iosPhysical,
            iosDriverMode = iosDriverMode,
            androidDriverMode = androidDriverMode,
            androidCrossAppFallback = androidCrossAppFallback,
            iosAutoFallback = iosAutoFallback,
            waitTimeoutMs = waitTimeoutMs,
            withMocks = withMocks,
            noMocks = noMocks,
            pretty = pretty,
            profile = profile,
            preset = preset,
            suiteName = suiteName,
            scenario = scenarioName,
            coverage = wantsCoverage,
            runMode = if (updateSnapshots) RunMode.UPDATE_SNAPSHOTS else RunMode.RUN,
        )
        // Mutate settings collected by the shared parser are folded into the config before
        // validation, so the validator checks the finished config.
        val withMutate = optionParser.applyMutateConfig(config)
        CliOptionValidator.validate(withMutate)
        return withMutate
    }

    /** Parses a command line; for `run`, the Zephyr options are split off first. */
    fun parseCommand(args: Array<String>): CliRunArgs {
        // Anything that is not "run" goes straight to parseRun, which rejects it with a usage
        // error. This includes an empty array.
        if (args.firstOrNull() != "run") return CliRunArgs(options = parseRun(args))
        val zephyr = ZephyrArgParser()
        // The Zephyr parser gets every argument after "run" and returns the ones it does not use.
        // "run" is put back in front so that parseRun's first-word check still passes.
        val config = parseRun(arrayOf(args[0]) + zephyr.parseZephyrArgs(args.copyOfRange(1, args.size)))
        // The same ZephyrArgParser instance is used for both calls, and parseZephyrOptions runs
        // after parseRun because it needs the finished config.
        return CliRunArgs(options = config, zephyr = zephyr.parseZephyrOptions(config))
    }

    /**
     * The text ends with UsageFooter.text(), which is added with append, so this builder adds no
     * newline after it.
     */
    fun usage(): String = buildString {
        appendLine("Usage:")
        // This line lists the options that parseRun handles itself, the ones handled by the shared
        // option parser, and the ones handled by the Zephyr parser.
        appendLine("  devscenario run [project folder|flow.ds|directory] [--profile NAME] [--suite NAME | --scenario NAME] [--preset NAME] [--platform android|ios|both] [--device SERIAL_OR_UDID|--devices A,B,...] [--ios-physical] [--run-id ID] [--artifact-root DIR] [--shard-split [N]|--shard-all [N]] [--env KEY=VALUE]... [--timeout MS] [--filter-tag TAG] [--timing] [--app-id PACKAGE_OR_BUNDLE_ID] [--with-mocks|--no-mocks] [--pretty] [--fail-fast] [--retries N] [--coverage] [--update-screenshots] [--mutate [--mutate-max N] [--mutate-budget 30m] [--mutate-min-score N] [--mutate-units A,B] [--mutate-ignore FILE] [--mutate-split split|each]] [--zephyr [--zephyr-cycle KEY|PROJ=KEY]... [--zephyr-cycle-name TEMPLATE] [--zephyr-dry-run] [--zephyr-strict]]")
        appendLine("  devscenario zephyr push <artifact-root> [--project DIR] [--zephyr-cycle KEY|PROJ=KEY]... [--zephyr-cycle-name TEMPLATE] [--zephyr-dry-run] [--zephyr-strict] [--pretty]")
        appendLine("  devscenario zephyr check [--project DIR]")
        appendLine("  devscenario suites check [project folder]")
        appendLine("  devscenario screenshots unused [project folder] [--delete]")
        appendLine()
        appendLine("Runs a Dev Scenario project folder (one of its suites, as committed to Git), one flow file, or all *.ds files in a directory, through the scratch-built native E2E engine and emits JSONL events to stdout.")
        appendLine("--profile (project folder only) picks the active param profile, which bare @key values read until a flow's use(@profile.<profile>) chooses another; when omitted and the project has exactly one, that one is used.")
        appendLine("--suite NAME (project folder only) runs that named suite (suites.json); without it, a project with exactly one suite runs that one.")
        appendLine("--scenario NAME (project folder only) runs that scenario or chain instead of a suite, also one that is in none.")
        appendLine("suites check fails (exit 1) when a scenario or chain of the project is in no suite, naming them; for pull request checks.")
        appendLine("screenshots unused lists the saved pictures (screenshots/) that no assertScreenshot step uses any more: their unit file is gone, or no step of the unit or of a function it calls checks the name. It fails (exit 1) when there are any; --delete deletes them instead.")
        appendLine("--preset NAME (project folder only) runs the suite with the project's run preset (run-presets.json): its devices, split (same or balanced; manual presets are for the app), retries and stop on first failure (--retries given here wins over the preset's; --fail-fast here turns it on). It sets the devices and platforms itself, so it can't be combined with --device, --devices, --shard-split, --shard-all or --mutate. What runs is still the suite: with several suites, name one with --suite.")
        appendLine("--devices A,B,... runs on exactly those devices (Android and iOS together with --platform both); each platform's devices share one queue of runs (--shard-split, the default), or --shard-all runs every run on each device. A listed device that isn't online fails the run. Without --devices, --shard-split N / --shard-all N take the first N online devices.")
        appendLine("Use --platform both to run Android and iOS sample-app verification concurrently on the first connected Android device and first booted iOS simulator.")
        appendLine("Mocks (project folder input): when a scenario or chain of the run selects mock groups, the embedded mock server starts by itself, seeded from the folder's mocks/. It exposes DEVTOOL_MOCK_BASE_URL to the run and answers the in-app interceptor's mock checks (stream mocks included) on Android devices and booted iOS simulators; each scenario or chain gets its own groups while it runs. A selected group that isn't in mocks/ is a usage error (exit 2). --with-mocks starts the server also when nothing selects a group (ungrouped mocks); --no-mocks never starts it (with a flow file or a directory there are no mocks, and it does nothing).")
        appendLine("--pretty renders stdout as scannable progress lines (one per command/flow/run) and ends with a time-per-unit table; events.jsonl artifact still receives full JSONL for machine consumers.")
        appendLine("--mutate measures how strong each flow is: one baseline run, then one run per deliberate break (the app must include DevScenario UI Mutations). Writes mutation.json beside run.json. --mutate-max N (default 20) caps breaks per flow, --mutate-budget 30m caps the total time, --mutate-min-score N exits 1 when a flow scores below N%. A scenario is measured as a whole: every break re-runs all its steps; --mutate-units A,B limits breaks to those units (the others still run). Elements and texts listed in the project's mutation-ignore.json (or --mutate-ignore FILE) are never broken or scored. With --platform both or --devices A,B the check runs on every device at once: each platform has its own baseline, and its devices share its breaks (--mutate-split split, the default) or each run all of them to compare devices (--mutate-split each).")
        appendLine("--fail-fast stops the run after the first item (scenario, chain, or flow file) that fails: items not started yet are reported as skipped; with several devices no device starts another item, and items already running finish.")
        appendLine("--retries N runs a failed item again as a whole, up to N more times, on the same device; the last attempt counts (default 0). A scenario's own step retries and onFailure still apply inside each attempt.")
        appendLine("--coverage runs as usual and also captures a screen per tap, input and assert step (slower), then writes coverage.json beside run.json: per unit, which elements on those screens a step touched. Needs --artifact-root. Can't be combined with --mutate.")
        appendLine("--update-screenshots saves the screen of every assertScreenshot step as its picture (screenshots/ in the project folder), replacing the one there; commit them with the units. Without it a step compares, and a step with no picture yet saves one, except in CI (the CI variable set), where it fails.")
        appendLine("--timing (alias --timing-summary) prints the time-per-unit table and every step sorted by cost, with the phases that took the time (stdout with --pretty, stderr otherwise). Steps over 1.5s are always reported on stderr as they finish.")
        append(UsageFooter.text())
    }

    /**
     * The match ignores case and compares with each Platform's cliName. The error text names
     * android, ios and both.
     */
    private fun parsePlatform(value: String): Platform {
        val lower = value.lowercase()
        return Platform.all.firstOrNull { it.cliName == lower }
            ?: throw CliErrors.usageError("--platform must be one of: android, ios, both.")
    }

    private fun parseAndroidDriverMode(value: String): AndroidDriverMode {
        val lower = value.lowercase()
        return when (lower) {
            in deprecatedDriverModes -> {
                // The warning goes to stderr and shows the value as the user typed it, before
                // lowercasing.
                System.err.println("warning: --android-driver-mode $value is deprecated (the on-device WebSocket driver was removed); using uiautomator-shell.")
                AndroidDriverMode.UIAUTOMATOR_SHELL
            }
            "uiautomator-shell", "shell", "uiautomator" -> AndroidDriverMode.UIAUTOMATOR_SHELL
            "in-app-sdk", "inapp", "sdk" -> AndroidDriverMode.IN_APP_SDK
            else -> throw CliErrors.usageError("--android-driver-mode must be uiautomator-shell or in-app-sdk.")
        }
    }

    /** Switches a plain run to [RunMode.CI] when the CI value is set and not "false" or "0". */
    fun applyCiEnvironment(config: RunConfig, ciValue: String?): RunConfig {
        // A null or blank value is not CI, and neither is "false" or "0" in any case. Any other
        // value, such as "1", "true" or "yes", is CI.
        val isCi = !ciValue.isNullOrBlank() && ciValue.lowercase() !in setOf("false", "0")
        // Only a plain RUN changes to CI. UPDATE_SNAPSHOTS and any other mode stay as they are.
        return if (isCi && config.runMode == RunMode.RUN) config.copy(runMode = RunMode.CI) else config
    }

    /**
     * "auto" counts as on. Values are matched without regard to case, and the error names the
     * option that was given.
     */
    private fun parseOnOff(value: String, name: String): Boolean = when (value.lowercase()) {
        "on", "auto", "true" -> true
        "off", "false" -> false
        else -> throw CliErrors.usageError("$name must be on or off.")
    }

    private fun valueAfter(args: Array<String>, index: Int, option: String): String {
        val next = index + 1
        // Any next argument that starts with "-" counts as missing. So "--timeout -5" fails here
        // with "Missing value" and never reaches the check for a positive number, and no value can
        // begin with a dash.
        if (next >= args.size || args[next].startsWith("-")) {
            throw CliErrors.usageError("Missing value for $option.")
        }
        // The numeric options then need a value from toLongOrNull that is above zero. For example,
        // "0" or "abc" for --timeout is a usage error.
        return args[next]
    }
}
