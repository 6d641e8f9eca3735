/*
 * Reads three settings-toolbar values from the theme section while BoltConfig is built and hands
 * them out through getters. FragmentCustomSettingsBinding uses the background colour.
 */
package com.altero.pugpigbolt.domain;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

import org.json.JSONObject;

/**
 * The app's colours and fonts, from the "theme" section of the config.
 */
public class BoltTheme {
    private final int settings_toolbar_backgroundColour;
    private final int settings_toolbar_tintColour;
    private final Typeface settings_toolbar_titleFont;

    BoltTheme(JSONObject o) {
        // Missing keys fall back to a white background, a black tint and sans-serif.
        // Color.parseColor throws IllegalArgumentException for a string it can't parse, which
        // stops the config load.
        settings_toolbar_backgroundColour = Color.parseColor(o.optString("settings_toolbar_backgroundColour", "#FFFFFF"));
        settings_toolbar_tintColour = Color.parseColor(o.optString("settings_toolbar_tintColour", "#000000"));
        settings_toolbar_titleFont = Typeface.create(o.optString("settings_toolbar_titleFont", "sans-serif"), Typeface.NORMAL);
    }

    public int getSettings_toolbar_backgroundColour() {
        return settings_toolbar_backgroundColour;
    }

    public int getSettings_toolbar_tintColour() {
        return settings_toolbar_tintColour;
    }

    public Typeface getSettings_toolbar_titleFont() {
        return settings_toolbar_titleFont;
    }

    /** A copy of drawable tinted with colour. */
    public static Drawable getTintedDrawable(Drawable drawable, int colour) {
        // mutate() keeps the tint from spreading to other drawables that share this one's state.
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, colour);
        return tinted;
    }
}
