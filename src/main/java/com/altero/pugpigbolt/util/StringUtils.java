package com.altero.pugpigbolt.util;

import com.altero.pugpigbolt.App;

public class StringUtils {

    /** The string resource in the app's current language. */
    public static String getLocalisableString(int resId) {
        return App.getContext().getString(resId);
    }
}
