/*
 * Collects the device flags one argument index at a time and keeps them until buildTargeting hands
 * them to DeviceTargeting to resolve against the platform. A later --device or --devices replaces
 * an earlier one, while a second shard flag is an error. buildTargeting should run only after
 * every argument has been parsed.
 */
package cli

/** Parses the device-placement flags: `--device`, `--devices` and the shard options. */
internal class DeviceOptionParser {
    private var device: String? = null
    private var devices: List<String> = emptyList()
    private var shard: CliShardRequest? = null

    val hasShard: Boolean get() = shard != null

    /** Consumes a device-placement option at [index] and returns how many arguments it took, or null. */
    fun parseOption(args: Array<String>, index: Int): Int? {
        val arg = args[index]
        if (arg != "--device" && arg != "--devices" && arg != "--shard-split" && arg != "--shard-all") return null
        when (arg) {
            "--device" -> device = requireValue(args, index, arg)
            "--devices" -> devices = DeviceTargeting.parseDevices(requireValue(args, index, arg))
            else -> {
                // Only one shard flag is allowed per command line, whether it is --shard-split or
                // --shard-all.
                if (shard != null) throw CliErrors.usageError("$arg cannot be combined with another shard option.")
                val count = parseShardCount(args, index, arg)
                shard = CliShardRequest(if (arg == "--shard-split") ShardType.SPLIT else ShardType.ALL, count)
                // The count is optional: `--shard-split 3` returns 2, and `--shard-split --devices
                // a,b` returns 1, leaving --devices for the next call.
                if (count != null) return 2
                return 1
            }
        }
        return 2
    }

    fun buildTargeting(platform: Platform): CliDeviceTargeting =
        DeviceTargeting.buildTargeting(device, devices, shard, platform)

    private fun requireValue(args: Array<String>, index: Int, option: String): String {
        val value = args.getOrNull(index + 1)
        // A dash-prefixed value is read as the next option, so it is reported as missing.
        if (value == null || value.startsWith("-")) {
            throw CliErrors.usageError("Missing value for $option.")
        }
        return value
    }

    private fun parseShardCount(args: Array<String>, index: Int, option: String): Int? {
        val next = args.getOrNull(index + 1) ?: return null
        // A following flag means no count was given, so this returns null; a non-flag such as 0 or
        // abc fails instead.
        if (next.startsWith("-")) return null
        val value = next.toIntOrNull()
        if (value == null || value <= 0) {
            throw CliErrors.usageError("$option requires a positive integer.")
        }
        return value
    }
}
