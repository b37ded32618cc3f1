/*
 * Pairs one picture's place on disk with the two facts ScreenshotScanner sets, from which isUnused
 * decides.
 */
package cli;

import java.io.File;

/** A picture under screenshots/PLATFORM/UNIT/NAME.png, and whether an assertScreenshot step still uses it. */
public record SavedPicture(String name, Location location, boolean unitGone, boolean checked) {

    public record Location(String platform, String unit, File file) {}

    /** Unused when its unit file is gone, or no step of the unit (or of a function it calls) checks the name. */
    public boolean isUnused() {
        return unitGone || !checked;
    }
}
