package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import b.a.n.d_2;

import c.b.a.a.b_2;

public class a_2 {
    private static final int[] a = {
            android.R.attr.theme,
            b_2.D
    };

    private static final int[] b = {
            b_2.t
    };

    private static int a(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, a);
        int themeId = array.getResourceId(0, 0);
        int fallbackThemeId = array.getResourceId(1, 0);
        array.recycle();
        return themeId != 0 ? themeId : fallbackThemeId;
    }

    private static int b(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray array = context.obtainStyledAttributes(attrs, b, defStyleAttr, defStyleRes);
        int styleId = array.getResourceId(0, 0);
        array.recycle();
        return styleId;
    }

    public static Context c(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int styleId = b(context, attrs, defStyleAttr, defStyleRes);
        
        // Check if the context is already wrapped with the overlay
        boolean isAlreadyWrapped = false;
        if (context instanceof d_2) {
            if (((d_2) context).c() == styleId) {
                isAlreadyWrapped = true;
            }
        }

        if (isAlreadyWrapped || styleId == 0) {
            return context;
        }

        Context wrappedContext = new d_2(context, styleId);

        int themeId = a(context, attrs);
        if (themeId != 0) {
            wrappedContext.getTheme().applyStyle(themeId, true);
        }
        
        return wrappedContext;
    }
}
