package co.zalravel.tool;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * Size helpers. The screen width itself comes from AppUtils.getScreenWidth.
 */
public class ScreenUtils {

    /**
     * Density-independent pixels to pixels for this context's display, rounded to the nearest
     * pixel. For example 48 dp is 144 px at density 3.0.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Sets the view's layout width in pixels, keeping its other layout parameters.
     */
    public static void resizeViewWidth(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }
}
