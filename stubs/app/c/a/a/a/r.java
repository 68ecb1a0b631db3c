// Stand-in for Play Billing's flow parameters in short form.
package c.a.a.a;

public class r {
    public w a;       // SKU to buy
    public String b;  // old SKU replaced
    public String c;  // old purchase token
    public String d;  // account id
    public boolean e; // VR flow
    public int f;     // proration mode
    public String g;  // developer id

    public int d() {
        return f;
    }

    public String a() {
        return d;
    }

    public boolean e() {
        return e;
    }

    public String c() {
        return c;
    }

    public String b() {
        return g;
    }
}
