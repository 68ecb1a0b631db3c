// Stand-in for Play Billing's result in short form, with its builder b_2.
package c.a.a.a;

import com.android.billingclient.api.BillingResult;

public class s extends BillingResult {

    s(int code, String message) {
        super(code, message);
    }

    public static b_2 a() {
        return new b_2();
    }

    public static class b_2 {
        public int a;
        public String b = "";

        public s a() {
            return new s(a, b);
        }
    }
}
