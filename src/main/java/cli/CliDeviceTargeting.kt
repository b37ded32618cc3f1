/*
 * Carries the resolved device placement: one serial, a serial list, and a shard mode.
 */
package cli

internal data class CliDeviceTargeting(
    val deviceSerial: String?,
    val deviceSerials: List<String>,
    val shardMode: ShardMode?,
)
