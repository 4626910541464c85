package com.learnncode.mediachooser;

/**
 * Small replacement for the media chooser library (not served by any registry here): it keeps the
 * selection limit that the app's own chooser, photo.ImageHomeFragmentActivity, enforces.
 */
public class MediaChooser {
    private static int selectionLimit = 1;

    public static void setSelectionLimit(int limit) {
        selectionLimit = limit;
    }

    public static int getSelectionLimit() {
        return selectionLimit;
    }
}
