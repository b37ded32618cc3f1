/*
 * One volatile switch that every thread sees at once; only setEnabled can change it.
 */
package ge.devtool.app.storage

/** The app library's file logging; the command line turns it off before anything can log. */
object AppLogger {
    @Volatile
    var enabled = true
        private set

    fun setEnabled(value: Boolean) {
        enabled = value
    }
}
