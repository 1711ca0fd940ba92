/*
 * Checks that the proxy from AdvertisingIdStub.asInterface turns each call into a Binder
 * transaction and reads back the ID and limit-tracking flag that the Binder was built with.
 */
package ads.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdServiceTest {
    @Test
    public void proxyReadsIdAndFlagOverBinder() throws Exception {
        AdvertisingIdService service = AdvertisingIdService.AdvertisingIdStub.asInterface(
                new AdvertisingIdServiceStandIn("38400000-8cf0-11bd-b23e-10b96e40000d", true));
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", service.getId());
        assertTrue(service.limitTracking(false));
        // The flag comes from the Binder, not from the argument: passing true still gives false
        // here.
        assertFalse(AdvertisingIdService.AdvertisingIdStub.asInterface(
                new AdvertisingIdServiceStandIn("id", false)).limitTracking(true));
    }
}
