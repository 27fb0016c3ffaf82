/*
 * Wraps a one-argument call that needs four other values. The constructor stores those values with
 * a kind code. Each invoke casts the stored values back to the types that kind expects and passes
 * them, followed by the argument, to that kind's static call. The object keeps no other state, so
 * one instance can be invoked repeatedly, and it returns whatever the chosen call returns.
 */
package app.dispatch

import android.util.DisplayMetrics
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList
import kotlin.jvm.internal.Ref.ObjectRef
import org.json.JSONArray
import yads.c01
import yads.cb1
import yads.cd1
import yads.cm1
import yads.dc1
import yads.dn1
import yads.dv0
import yads.fb1
import yads.g81
import yads.gc1
import yads.ha1
import yads.hc1
import yads.jb1
import yads.je1
import yads.jj1
import yads.jz0
import yads.ka1
import yads.lq1
import yads.nm1
import yads.nr5
import yads.p21
import yads.pb1
import yads.pm1
import yads.qi1
import yads.qq1
import yads.ri1
import yads.rq1
import yads.s52
import yads.tm1
import yads.ue5
import yads.uv
import yads.uz0
import yads.w52
import yads.wm1
import yads.wq1
import yads.xc1
import yads.ym1

// Forwards its argument, together with the captured values, to the call picked by [kind].
class BindingFunction(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
    @JvmField val kind: Int
) : (Any?) -> Any? {

    /**
     * Fixes kind to 8. The parameters are listed as first, third, second, fourth, which is the
     * order kind 8 passes them to pm1.a, but each one still lands in the field of the same name.
     */
    constructor(first: tm1, third: ArrayList<*>, second: nm1, fourth: uv) : this(first, second, third, fourth, 8)
    /**
     * Fixes kind to 12. fourth is typed Any? here, and kind 12 passes it through without a cast.
     */
    constructor(first: uz0, fourth: Any?, second: dv0, third: String) : this(first, second, third, fourth, 12)

    /**
     * A field of the wrong type, or an argument that fails its kind's cast (for example a non-Int
     * for kind 8), throws ClassCastException here rather than at construction. Any kind outside 0
     * to 12 falls to the ym1 branch.
     */
    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> c01.a(first as c01, second as dv0, third as ArrayList<*>, fourth, p1 as nr5)
            1 -> cb1.a(first as cb1, second as View, third as w52, fourth as p21, p1)
            2 -> cb1.a(first as fb1, second as s52, third as w52, fourth as s52, p1)
            3 -> cd1.a(first as xc1, second as w52, third as je1, fourth as cd1, p1)
            4 -> hc1.a(first as hc1, second as ri1, third as w52, fourth as gc1, p1)
            5 -> jz0.a(first as Int?, second as dv0, third as String, fourth, p1 as JSONArray)
            6 -> ka1.a(first as ka1, second as cm1, third as uv, fourth as ha1, p1)
            7 -> pb1.a(first as pb1, second as dc1, third as uv, fourth as jb1, p1)
            8 -> pm1.a(first as tm1, third as ArrayList<*>, second as nm1, fourth as uv, p1 as Int)
            9 -> qi1.a(first as jj1, second as ObjectRef<*>, third as qi1, fourth as RecyclerView, p1 as Boolean)
            10 -> qq1.a(first as qq1, second as wq1, third as w52, fourth as lq1, p1)
            11 -> rq1.a(first as g81, second as ue5, third as w52, fourth as DisplayMetrics, p1)
            12 -> uz0.a(first as uz0, fourth, second as dv0, third as String, p1 as nr5)
            else -> ym1.a(first as ym1, second as dn1, third as wm1, fourth as w52, p1)
        }
    }
}
