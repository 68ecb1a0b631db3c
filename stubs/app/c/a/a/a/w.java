// Stand-in for Play Billing's SKU details in short form.
package c.a.a.a;

import org.json.JSONException;
import org.json.JSONObject;

public class w {
    public final JSONObject b;

    public w(String json) throws JSONException {
        b = new JSONObject(json);
    }

    public String b() {
        return b.optString("skuDetailsToken");
    }
}
