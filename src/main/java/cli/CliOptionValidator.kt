/*
 * Checks resolved run options for conflicting flag combinations and throws a usage error at the
 * first conflict it finds. validate runs the device checks, then the mutation checks, then the
 * preset checks, so when several rules are broken, the reported message comes from the earliest
 * group.
 */
package cli

import java.io.File

internal object CliOptionValidator {
    fun validate(options: RunOptions) {
        validateDevices(options)
        validateMutate(options)
        validatePreset(options)
    }

    /**
     * A preset sets the devices and runs a suite, so the flags that place a single run can't be
     * combined with it.
     */
    private fun validatePreset(options: RunOptions) {
        options.preset?.let { preset ->
            if (preset.isBlank()) fail("--preset requires a preset name.")
            // Any explicit device, device list or shard request counts as placing devices, even a
            // blank --device value, because only null is tested.
            val placesDevices = options.device != null || options.devices.isNotEmpty() ||
                options.shard != null
            if (placesDevices) {
                fail("--preset sets the devices: it can't be combined with --device, --devices, --shard-split or --shard-all.")
            }
            if (options.mutate != null) {
                fail("--preset can't be combined with --mutate: name the check's devices with --devices or --platform both.")
            }
            if (options.scenario != null) fail("--preset runs a suite: it can't be combined with --scenario.")
        }
        // This blank check runs whether or not a preset is set.
        options.scenario?.let { if (it.isBlank()) fail("--scenario requires a scenario or chain name.") }
    }

    private fun validateDevices(options: RunOptions) {
        // A blank --device value is not a device target here, though the null checks below still
        // treat it as given.
        val hasDeviceTarget = !options.device.isNullOrBlank() || options.devices.isNotEmpty()
        if (options.device != null && options.shard != null) fail("--device cannot be combined with shard options.")
        if (options.platform.isBoth && options.device != null) {
            fail("--device cannot be combined with --platform both. Run per-platform commands for explicit device targeting.")
        }
        // Under --platform both, a shard request is accepted only when --devices is also given.
        if (options.platform.isBoth && options.shard != null && options.devices.isEmpty()) {
            fail("Shard options with --platform both need --devices naming each device.")
        }
        if (options.iosPhysical && options.platform != Platform.IOS) fail("--ios-physical requires --platform ios.")
        // The platform check comes first, so a non-iOS run reports that error even when no device
        // is given.
        if (options.iosPhysical && !hasDeviceTarget) fail("--ios-physical requires --device <UDID> or --devices.")
    }

    private fun validateMutate(options: RunOptions) {
        if (options.mutate != null && options.shard != null) {
            fail("--mutate shares breaks between devices itself (--mutate-split): it can't be combined with shard options.")
        }
        if (options.mutate != null && options.coverage) {
            fail("--coverage can't be combined with --mutate: a check's report has its own coverage view.")
        }
        if (options.mutate != null && (options.executionPolicy.failFast || options.executionPolicy.retriesExplicit)) {
            fail("--fail-fast and --retries can't be combined with --mutate: a strength check expects failures and runs every break once.")
        }
        // The mock checks apply whether or not --mutate is set.
        if (options.withMocks && options.noMocks) fail("--with-mocks and --no-mocks can't be combined.")
        if (options.withMocks && !ProjectLocator.isProjectFolder(File(options.projectPath))) {
            fail("--with-mocks requires a project folder as input.")
        }
    }

    /**
     * Declared as Nothing, so callers can use it in expression position, and each check stops
     * validation on its first violation.
     */
    private fun fail(message: String): Nothing = throw CliErrors.usageError(message)
}
