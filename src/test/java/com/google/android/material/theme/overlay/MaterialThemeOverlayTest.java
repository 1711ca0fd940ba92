/*
 * Checks that MaterialThemeOverlay.wrap puts a context in the overlay named by the
 * materialThemeOverlay attribute and that the wrapped context resolves attributes through that
 * overlay. It also checks that wrap skips wrapping when it would change nothing.
 */
package com.google.android.material.theme.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaterialThemeOverlayTest {
    @Test
    public void styleWrapsContextInItsOverlayOnce() {
        Context app = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@android:style/ThemeOverlay.Material.Dark").build();
        Context wrapped = MaterialThemeOverlay.wrap(app, attrs, 0, 0);
        assertEquals(android.R.style.ThemeOverlay_Material_Dark, ((ContextThemeWrapper) wrapped).getThemeResId());
        TypedArray colors = wrapped.obtainStyledAttributes(new int[] {android.R.attr.colorForeground});
        // The test expects opaque white as the dark overlay's foreground color, which shows that
        // attributes now resolve through the overlay.
        assertEquals(0xffffffff, colors.getColor(0, 0));
        colors.recycle();
        // Wrapping a context that is already wrapped, with the same attributes, returns it
        // unchanged instead of stacking a second overlay.
        assertSame(wrapped, MaterialThemeOverlay.wrap(wrapped, attrs, 0, 0));
        // With no overlay attribute, the original context comes back as it is.
        assertSame(app, MaterialThemeOverlay.wrap(app, Robolectric.buildAttributeSet().build(), 0, 0));
    }
}
