package ads.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.google.android.material.theme.a.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import b.a.n.d_2;
import c.b.a.a.b_2;

/** The advertising ID client over Binder, and the theme overlay beside it in the first commit. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdServiceTest {
    @Test
    public void proxyReadsIdAndFlagOverBinder() throws Exception {
        AdvertisingIdService service = AdvertisingIdService.AdvertisingIdStub.asInterface(
                new AdvertisingIdServiceStandIn("38400000-8cf0-11bd-b23e-10b96e40000d", true));
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", service.getId());
        assertTrue(service.limitTracking(false));
        assertFalse(AdvertisingIdService.AdvertisingIdStub.asInterface(
                new AdvertisingIdServiceStandIn("id", false)).limitTracking(true));
    }

    @Test
    public void styleWrapsContextInItsOverlayOnce() {
        Context app = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(b_2.t, "@android:style/ThemeOverlay.Material.Dark").build();
        Context wrapped = a_2.c(app, attrs, 0, 0);
        assertEquals(android.R.style.ThemeOverlay_Material_Dark, ((d_2) wrapped).c());
        TypedArray colors = wrapped.obtainStyledAttributes(new int[] {android.R.attr.colorForeground});
        assertEquals(0xffffffff, colors.getColor(0, 0));
        colors.recycle();
        assertSame(wrapped, a_2.c(wrapped, attrs, 0, 0));
        assertSame(app, a_2.c(app, Robolectric.buildAttributeSet().build(), 0, 0));
    }
}
