package cli

/** The requested sharding of a run: its mode and an optional count. */
data class CliShardRequest(val type: ShardType, val count: Int?)
