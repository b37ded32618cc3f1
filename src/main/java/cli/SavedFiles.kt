/*
 * Gathers the files saved during a run from several threads and builds the closing note about
 * them.
 */
package cli

import java.io.File

/** The pictures that assertScreenshot steps saved during a run, for one platform. */
class SavedFiles {
    private val files = mutableListOf<File>()

    /**
     * Shares its lock with all, so a snapshot never sees a partly finished add.
     */
    @Synchronized
    fun add(file: File) {
        files += file
    }

    @Synchronized
    fun all(): List<File> = files.toList()

    companion object {
        /** The note that tells what a platform's run saved; null when it saved nothing. */
        fun announce(platform: Platform, saved: SavedFiles): String? {
            // One file gives "saved 1 picture", and more give "pictures".
            val files = saved.all().takeIf { it.isNotEmpty() } ?: return null
            return "${platform.cliName}: saved ${files.size} ${if (files.size == 1) "picture" else "pictures"} (commit them with the units): " +
                files.joinToString(", ") { it.path }
        }
    }
}

/** What an app must show for the in-app SDK driver mode; Enforced checks only when the mode asks for the SDK. */
sealed class SdkCheck {
    data class Enforced(val mode: IosDriverMode, val remedy: String) : SdkCheck()
}
