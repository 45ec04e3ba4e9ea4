/*
 * Static helpers for platform calls: building PrecomputedText parameters from a TextPaint and
 * setting a window's display cutout mode. Each of these needs API 28, and PopupWebViewClient calls
 * enableCutoutMode only behind that version check.
 */
package app.webview;

import android.text.PrecomputedText;
import android.text.TextPaint;
import android.view.WindowManager;

public abstract class WindowHelper {
    public static PrecomputedText.Params.Builder createParamsBuilder(TextPaint textPaint) {
        return new PrecomputedText.Params.Builder(textPaint);
    }

    public static void buildParams(PrecomputedText.Params.Builder builder) {
        builder.build();
    }

    public static void enableCutoutMode(WindowManager.LayoutParams layoutParams) {
        // Short edges let content extend into the cutout area.
        layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
