/*
 * Turns raw device flags into a CliDeviceTargeting and rejects contradictory combinations with
 * usage errors.
 */
package cli

internal object DeviceTargeting {

    fun parseDevices(raw: String): List<String> {
        // Entries are trimmed and blanks dropped, so "a, ,b" yields [a, b], and all-blank input
        // fails.
        val result = raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (result.isEmpty()) throw CliErrors.usageError("--devices takes device serials or UDIDs separated by commas.")
        // Duplicates are counted after trimming, so "a, a" is rejected.
        val duplicates = result.groupingBy { it }.eachCount().filterValues { it > 1 }.keys
        if (duplicates.isNotEmpty()) throw CliErrors.usageError("--devices lists ${duplicates.joinToString()} more than once.")
        return result
    }

    fun buildTargeting(
        device: String?,
        devices: List<String>,
        shard: CliShardRequest?,
        platform: Platform,
    ): CliDeviceTargeting {
        if (devices.isEmpty()) {
            if (shard != null && shard.count == null) throw CliErrors.usageError("--shard-split / --shard-all need a device count, or --devices.")
            // Without a device list, a shard must carry its own count; the !! relies on the check
            // just above.
            return CliDeviceTargeting(device, emptyList(), shard?.let { ShardMode(it.type, it.count!!) })
        }
        if (device != null) throw CliErrors.usageError("--device cannot be combined with --devices.")
        shard?.count?.let { count ->
            if (count != devices.size) {
                throw CliErrors.usageError("The shard count ($count) doesn't match the ${devices.size} device(s) in --devices; leave the count out.")
            }
        }
        // One listed device on a single platform with no shard flag becomes a plain single-device
        // target.
        if (shard == null && devices.size == 1 && !platform.isBoth) {
            return CliDeviceTargeting(deviceSerial = devices.single(), deviceSerials = emptyList(), shardMode = null)
        }
        // Otherwise the whole list is sharded, splitting by default; for example, --devices a,b,c
        // with no shard flag gives SPLIT over 3.
        return CliDeviceTargeting(null, devices, ShardMode(shard?.type ?: ShardType.SPLIT, devices.size))
    }
}
