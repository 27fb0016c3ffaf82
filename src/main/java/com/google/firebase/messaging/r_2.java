/*
 * Builds one shared encoder configuration when the class loads: three classes are each mapped to a
 * fixed encoder and removed from the value-encoder map, and copies of both maps go to F0.e with a
 * fallback encoder.
 */
package com.google.firebase.messaging;

import java.util.HashMap;

public abstract class r_2 {
    public static final F0.e a;

    static {
        HashMap encoders = new HashMap();
        HashMap valueEncoders = new HashMap();
        final O1.a_2 fallbackEncoder = P1.g_2.a;

        encoders.put(r_2.class, c_2.a);
        valueEncoders.remove(r_2.class);

        encoders.put(a2.e.class, b.a);
        valueEncoders.remove(a2.e.class);

        encoders.put(a2.d_2.class, a_2.a);
        valueEncoders.remove(a2.d_2.class);

        a = new F0.e(new HashMap(encoders), new HashMap(valueEncoders), fallbackEncoder, 2);
    }
}
