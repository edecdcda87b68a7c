/*
 * Reads two grid layout settings from resources, so they can vary with configuration qualifiers.
 */
package com.fenvavio.AbdullahAlFarwan;

import android.content.Context;

/** Display settings that ColumnGridLayoutManager reads from the app's resources. */
public final class DisplayUtils {

    /** Whether grids change their column count with their width. */
    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /** The ideal width of a whole grid, in pixels. */
    static int getIdealGridWidth(Context context) {
        // getDimensionPixelSize converts the dimension to whole pixels for the current screen
        // density.
        return context.getResources().getDimensionPixelSize(R.dimen.ideal_grid_width);
    }
}
