/*
 * Maps a list position to a station's title by building a string resource name from the stations
 * array and looking it up at run time, with the app name as the fallback.
 */
package com.galladex.umahkhoir;

import android.content.Context;

/**
 * The names of the stations listed in activity_000_classes: each station's activity title.
 */
public final class StationNames {

    private StationNames() {
    }

    /**
     * The title of the station at index, or the app's name when the index names none.
     */
    public static String nameOf(Context context, int index) {
        String[] stations = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < stations.length) {
            // getIdentifier returns 0 when no string with the built name exists, and the check
            // below turns that into the fallback.
            int id = context.getResources().getIdentifier(stations[index] + "_activity_title", "string",
                    context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
