/*
 * Starts the launcher activity under Robolectric with native graphics and lets the main looper run
 * for a second. It then walks the visible view tree, collects the texts and checks that the
 * settings screen's controls are there. The collected texts are printed, and the decor view is
 * drawn into a bitmap that is saved as a PNG under target, so a run also shows what the screen
 * looks like.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as its manifest says and shows the settings screen. Also the README's start command:
 * it prints the texts of the screen's controls and writes target/settings-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void appStartsOnTheSettingsScreen() throws Exception {
        ShadowLog.stream = System.out;
        TabContainerActivity activity = Robolectric.buildActivity(TabContainerActivity.class).setup().get();
        // Idling the looper for a second lets work posted during setup run before the view tree is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Settings screen controls: " + texts);
        assertTrue(texts.contains("Settings"));
        assertTrue(texts.contains("Clear Cache"));
        assertTrue(texts.contains("Force Crash"));

        // The bitmap takes the decor view's size after layout. If the width or height were zero,
        // createBitmap would throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/settings-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text view adds its hint instead of its text. If it has no hint either, it
            // adds the string "null", because String.valueOf turns a null object into that string.
            texts.add(text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
