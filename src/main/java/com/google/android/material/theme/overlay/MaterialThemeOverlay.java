/*
 * Wraps a view's context in the theme named by the materialThemeOverlay attribute, which is
 * resolved through the view's attributes and default style. Any android:theme or app theme
 * attribute from the same attribute set is then layered on top. wrap first looks up the overlay
 * and returns the context unchanged when none is set or the context already carries it. Only after
 * that does it build a ContextThemeWrapper and look up the theme attribute.
 */
package com.google.android.material.theme.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class MaterialThemeOverlay {
    private static final int[] ANDROID_THEME_OVERLAY_ATTRS = {
            android.R.attr.theme,
            R.attr.theme
    };

    private static final int[] MATERIAL_THEME_OVERLAY_ATTR = {
            R.attr.materialThemeOverlay
    };

    private static int obtainAndroidThemeOverlayId(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, ANDROID_THEME_OVERLAY_ATTRS);
        int themeId = array.getResourceId(0, 0);
        int fallbackThemeId = array.getResourceId(1, 0);
        array.recycle();
        // android:theme wins, and the app theme attribute is used only when it is unset; e.g. ids
        // (0, X) return X, and (0, 0) return 0.
        return themeId != 0 ? themeId : fallbackThemeId;
    }

    private static int obtainMaterialThemeOverlayId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray array = context.obtainStyledAttributes(attrs, MATERIAL_THEME_OVERLAY_ATTR, defStyleAttr, defStyleRes);
        int styleId = array.getResourceId(0, 0);
        array.recycle();
        return styleId;
    }

    public static Context wrap(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int styleId = obtainMaterialThemeOverlayId(context, attrs, defStyleAttr, defStyleRes);
        
        // Check if the context is already wrapped with the overlay
        boolean isAlreadyWrapped = false;
        if (context instanceof ContextThemeWrapper) {
            // Matches on the wrapper's theme resource id alone, so wrapping twice with the same
            // overlay returns the first wrapper instead of nesting another.
            if (((ContextThemeWrapper) context).getThemeResId() == styleId) {
                isAlreadyWrapped = true;
            }
        }

        if (isAlreadyWrapped || styleId == 0) {
            return context;
        }

        Context wrappedContext = new ContextThemeWrapper(context, styleId);

        int themeId = obtainAndroidThemeOverlayId(context, attrs);
        if (themeId != 0) {
            // Applied with force true, so the view's theme values override the overlay's values
            // for the same attributes.
            wrappedContext.getTheme().applyStyle(themeId, true);
        }
        
        return wrappedContext;
    }
}
