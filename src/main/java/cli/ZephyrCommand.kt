package cli

class ZephyrCommand {
    fun run(args: Array<String>): Int = throw CliException("zephyr isn't there yet.")

    fun push(config: ZephyrConfig, pretty: Boolean, warnOnly: Boolean): Int = 0
}
