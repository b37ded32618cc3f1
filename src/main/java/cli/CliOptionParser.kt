package cli

import java.io.File

internal class CliOptionParser {
    private val policyOptions = PolicyOptionParser()
    val deviceOptions = DeviceOptionParser()
    private val mutateOptions = MutateOptionParser()

    /**
     * The first parser to return non-null claims the argument, so device flags win over the other
     * two.
     */
    fun parseOption(args: Array<String>, index: Int): Int? =
        deviceOptions.parseOption(args, index)
            ?: policyOptions.parseOption(args, index)
            ?: mutateOptions.parseOption(args, index)

    /**
     * Folds the parsed mutation options into the resolved options, then applies the remaining
     * option overrides. With mutation on, the shard mode is kept only when a shard option was
     * given on this command line.
     */
    fun applyMutateConfig(options: RunOptions): RunOptions {
        // With no mutation option, only the remaining overrides apply.
        val mutate = mutateOptions.config?.resolveFor(File(options.projectPath))
            ?: return policyOptions.applyRunOptions(options)
        // An inherited shard is dropped here, so only a shard option on this command line reaches
        // the mutate conflict check.
        return policyOptions.applyRunOptions(
            options.copy(shard = if (deviceOptions.hasShard) options.shard else null, mutate = mutate),
        )
    }
}
