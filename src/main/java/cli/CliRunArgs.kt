/*
 * Bundles the resolved run options with an optional ZephyrConfig that defaults to null.
 */
package cli

data class CliRunArgs(
    val options: RunOptions,
    val zephyr: ZephyrConfig? = null,
)
