package cli

class ZephyrCommand {
    fun run(args: Array<String>): Int = throw CliException("zephyr isn't there yet.")
}
