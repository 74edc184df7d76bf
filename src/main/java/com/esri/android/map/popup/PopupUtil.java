package com.esri.android.map.popup;

import android.content.Context;

/**
 * Utility class for Popup.
 */
public class PopupUtil {

    /**
     * Convert dp to pixel, based on the density of the mobile device. Use
     * conversion to have the same layout, whatever the resolution of the
     * screens.
     *
     * @param context application context
     * @param px      value to convert to pixels
     */
    public static int convertDpInPixels(Context context, int px) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to nearest; for example 10 dp at density 1.5 gives
        // 15.5, which becomes 15, and at 1.33 gives 13.8, which becomes 13. The parameter holds
        // dp, not pixels.
        return (int) (px * scale + 0.5f);
    }

}
