// Stand-in for Play Billing's fixed results in short form.
package c.a.a.a;

public final class t {
    static final s ok = a(0, "");
    public static final s n = a(-1, "The billing service is not connected.");
    public static final s o = a(-3, "The billing service timed out.");
    public static final s k = a(5, "The SKU is missing.");
    public static final s l = a(5, "The SKU type is missing.");
    public static final s p = a(-2, "Subscriptions are not supported.");
    public static final s q = a(-2, "Subscription updates are not supported.");
    public static final s g = a(-2, "Extra buy intent parameters are not supported.");

    static s a(int code, String message) {
        s.b_2 builder = s.a();
        builder.a = code;
        builder.b = message;
        return builder.a();
    }
}
