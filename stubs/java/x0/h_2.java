// Stands in for datatransport SQLiteEventStore (obfuscated members).
package x0;

import android.database.sqlite.SQLiteDatabase;

public class h_2 {
    public static n0.c_2 h;
    public a_2 f;
    public Clock d;
    public Provider g;

    public SQLiteDatabase f() {
        return null;
    }

    public void p(long count, t0.c_2 reason, String transportName) {
    }

    public static Long h(SQLiteDatabase db, q0.i_2 transportContext) {
        return null;
    }

    public Object n(Object function) {
        return null;
    }

    // Stands in for datatransport Clock.
    public static class Clock {
        public long a() {
            return 0L;
        }
    }

    // Stands in for the package-name Provider.
    public static class Provider {
        public Object get() {
            return null;
        }
    }
}
