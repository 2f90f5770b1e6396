/*
 * Rescales a view tree laid out in design pixels so it fits the real screen. setSize must run
 * first: it stores the display and design sizes in static fields that every later call reads, and
 * until then the auto entry points return without doing anything. auto then walks the tree depth
 * first and tags each view it has handled. For each untagged view it scales the text size, the
 * layout width and height, the padding and the margins. Views already tagged are skipped, but
 * their children are still visited, so calling it again only scales views added since.
 */
package com.pelraren.autoutils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

public class AutoAdaptation {
    public static final String AUTOED = "autoed";
    public static int designHeight;
    public static int designWidth;
    private static boolean displayBaseWidth;
    private static int displayHeight;
    private static int displayWidth;
    private static double textPixelsRate;

    /**
     * When isBeWidth is true, heights are scaled by the width ratio, so the design aspect ratio is
     * kept and widths and heights scale by the same factor.
     */
    public static void setSize(Context context, boolean isBeWidth, int dWidth, int dHeight) {
        // Rejects a null context or a design size below one, before any static field changes.
        if (context == null || dWidth < 1 || dHeight < 1) {
            throw new IllegalArgumentException("designWidth and designHeight must > 1");
        }
        displayBaseWidth = isBeWidth;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        displayWidth = dm.widthPixels;
        // Width-based mode derives the height from the width. A 1080-wide display with a 720x1280
        // design gives 1080 * 1280 / 720 = 1920.
        displayHeight = displayBaseWidth ? (dm.widthPixels * dHeight) / dWidth : dm.heightPixels;
        designWidth = dWidth;
        designHeight = dHeight;
        // Text scale follows the ratio of the display diagonal to the design diagonal
        // A 1920x1080 display on a 1280x720 design gives 2202.9 / 1468.6 = 1.5.
        textPixelsRate = Math.sqrt(Math.pow(displayWidth, 2.0d) + Math.pow(displayHeight, 2.0d))
                / Math.sqrt(Math.pow(designWidth, 2.0d) + Math.pow(designHeight, 2.0d));
    }

    public static void auto(Activity activity) {
        // Returns quietly if setSize has not yet stored a display size.
        if (activity == null || displayWidth < 1 || displayHeight < 1) {
            return;
        }
        auto(activity.getWindow().getDecorView());
    }

    public static void auto(View root) {
        if (root == null || displayWidth < 1 || displayHeight < 1) {
            return;
        }
        // A view tagged true by an earlier pass is not scaled again, but its children are still
        // visited.
        if (root.getTag(R.id.autoed) != null && (Boolean) root.getTag(R.id.autoed)) {
            if (root instanceof ViewGroup) {
                auto((ViewGroup) root);
                return;
            }
            return;
        }
        // A view with id auto_notneed, or a plain tag "autoed", is skipped along with its whole
        // subtree.
        if (root.getId() == R.id.auto_notneed) {
            return;
        }
        if (AUTOED.equals(root.getTag())) {
            return;
        }
        // The tag is set before scaling, so the next pass will not scale this view twice.
        root.setTag(R.id.autoed, true);
        autoTextSize(root);
        autoSize(root);
        autoPadding(root);
        autoMargin(root);
        if (root instanceof ViewGroup) {
            auto((ViewGroup) root);
        }
    }

    private static void auto(ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);
            if (child != null) {
                auto(child);
            }
        }
    }

    public static void autoMargin(View view) {
        if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Scaling margins only mutates the params object; the view is not asked to re-layout here.
        if (marginLayoutParams == null) {
            return;
        }
        marginLayoutParams.leftMargin = getDisplayWidthValue(marginLayoutParams.leftMargin);
        marginLayoutParams.topMargin = getDisplayHeightValue(marginLayoutParams.topMargin);
        marginLayoutParams.rightMargin = getDisplayWidthValue(marginLayoutParams.rightMargin);
        marginLayoutParams.bottomMargin = getDisplayHeightValue(marginLayoutParams.bottomMargin);
    }

    public static void autoPadding(View view) {
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        // Horizontal padding follows the width ratio and vertical padding the height ratio.
        view.setPadding(getDisplayWidthValue(left), getDisplayHeightValue(top), getDisplayWidthValue(right), getDisplayHeightValue(bottom));
    }

    public static void autoSize(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        // Equal positive width and height are both set to the same scaled value, so square views
        // stay square. Zero and the negative size constants are left as they are.
        if (params.width == params.height) {
            if (params.width > 0) {
                params.width = getDisplayWidthValue(displayBaseWidth ? params.width : params.height);
                params.height = params.width;
                return;
            }
            return;
        }
        if (params.width > 0) {
            // An auto_height tag makes the width scale by the height ratio, and an auto_width tag
            // does the reverse for the height.
            params.width = view.getTag(R.id.auto_height) == null ? getDisplayWidthValue(params.width) : getDisplayHeightValue(params.width);
        }
        if (params.height > 0) {
            params.height = view.getTag(R.id.auto_width) == null ? getDisplayHeightValue(params.height) : getDisplayWidthValue(params.height);
        }
    }

    public static void autoTextSize(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Multiplies the view's current pixel size, so a second call would scale it again; the
            // autoed tag prevents that during auto.
            double value = textView.getTextSize() * textPixelsRate;
            // getTextSize is in pixels, so the result is set in raw pixels to avoid density
            // scaling again.
            textView.setIncludeFontPadding(false);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) value);
        }
    }

    /**
     * Treats size as a design pixel value and scales it by the diagonal ratio.
     */
    public static void autoTextSize(TextView tv, float size) {
        double pixelsSize = size * textPixelsRate;
        tv.setIncludeFontPadding(false);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) pixelsSize);
    }

    public static int getDisplayWidthValue(int designWidthValue) {
        // The values -2 through 1 are returned unchanged. This keeps the MATCH_PARENT (-1) and
        // WRAP_CONTENT (-2) constants and zero intact. For example, 100 with a 720 design and a
        // 1080 display gives 150.
        if (designWidthValue <= -3 || designWidthValue >= 2) {
            return (int) ((float) (designWidthValue * displayWidth) / designWidth);
        }
        return designWidthValue;
    }

    public static int getDisplayHeightValue(int designHeightValue) {
        if (designHeightValue <= -3 || designHeightValue >= 2) {
            return (int) ((float) (designHeightValue * displayHeight) / designHeight);
        }
        return designHeightValue;
    }
}
