/*
 * Checks the JSON mapping of the licence server models through a Gson that uses the app's
 * DateDeserializer for Date. Dates arrive as epoch milliseconds inside a string. Request objects
 * serialize to capitalized key names, with AppType.AndroidVpn written as 11. Responses fill their
 * result booleans.
 */
package tr.com.pelvedor.mobilesecurity.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.billing.model.LicenseResponse;
import app.billing.model.PurchaseResponse;
import tr.com.pelvedor.mobilesecurity.vpn.models.AppType;
import tr.com.pelvedor.mobilesecurity.vpn.models.LicenseCheck;
import tr.com.pelvedor.mobilesecurity.vpn.models.PurchaseCheck;
import vpn.data.DateDeserializer;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();

    @Test
    public void datesAreEpochMillisInText() {
        assertEquals(new Date(1000), gson.fromJson("\"1000\"", Date.class));
        long before = System.currentTimeMillis();
        // Text that is not a number gives the current time, so the result is checked against the
        // window around the call.
        long now = gson.fromJson("\"soon\"", Date.class).getTime();
        assertTrue(now >= before && now <= System.currentTimeMillis());
        // A JSON null gives a null Date rather than the current time.
        assertNull(gson.fromJson("null", Date.class));
    }

    @Test
    public void checksUseAnnotatedKeysAndResponsesReadResults() {
        // The expected values are compared as text, so they fix the key order as well as the key
        // names.
        assertEquals("{\"LicenseKey\":\"K\",\"DeviceUniqueId\":\"U\",\"AppType\":11}",
                gson.toJson(new LicenseCheck("K", "U", AppType.AndroidVpn)));
        assertEquals("{\"Sku\":\"S\",\"DeviceUniqueId\":\"U\",\"PackageName\":\"P\",\"Payload\":\"T\",\"AppType\":11,\"MobileDeviceType\":1}",
                gson.toJson(new PurchaseCheck("S", "U", "P", "T", AppType.AndroidVpn, 1)));
        assertTrue(gson.fromJson("{\"LicenseResult\":true}", LicenseResponse.class).licenseResult);
        assertTrue(gson.fromJson("{\"PurchaseResult\":true}", PurchaseResponse.class).purchaseResult);
    }
}
