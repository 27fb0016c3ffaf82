/*
 * Holds five captured values and a kind code. On each invoke it routes them, plus the argument, to
 * one of sixteen static calls, casting each field to the type that branch expects; any kind
 * outside 0 to 14 reaches xa1.a. Branches reorder the fields, so a call's parameter order does not
 * follow the field names. The four general constructors take kind from the caller and leave typing
 * to it. The five typed constructors fix kind to 1, 4, 3, 8 or 12 and take their parameters in the
 * order the matching branch uses.
 */
package app.dispatch

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.DisplayMetrics
import android.view.View
import android.widget.TextView
import java.util.ArrayList
import kotlin.jvm.internal.Ref.ObjectRef
import org.json.JSONObject
import yads.ab1
import yads.ah1
import yads.cd1
import yads.dc1
import yads.dv0
import yads.e72
import yads.fl1
import yads.iq1
import yads.it2
import yads.jb1
import yads.je1
import yads.kg5
import yads.kq4
import yads.m21
import yads.m4
import yads.mx3
import yads.o12
import yads.p21
import yads.pb1
import yads.pw1
import yads.qn5
import yads.qq1
import yads.qr1
import yads.s52
import yads.u1_2
import yads.us4
import yads.uv
import yads.v21
import yads.w52
import yads.wg1
import yads.wq1
import yads.xa1
import yads.xc1

// Forwards its argument, together with the captured values, to the call picked by [kind].
class MultiFunction private constructor(
    @JvmField val kind: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
    @JvmField val fifth: Any?
) : (Any?) -> Any? {

    /**
     * Only second (a View) and fifth (a uv) are typed here. That is the same shape the kind 6
     * branch casts to.
     */
    constructor(first: Any?, second: View, fifth: uv, third: Any?, fourth: Any?, kind: Int) :
            this(kind, first, second, third, fourth, fifth)
    /**
     * Fully untyped, so nothing is checked until invoke casts the fields for the chosen kind. A
     * mismatch only surfaces then, as a ClassCastException.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, fifth: Any?, kind: Int) :
            this(kind, first, second, third, fourth, fifth)
    /**
     * Which general constructor a call binds to depends on where a w52 or View argument sits. Each
     * constructor maps positions to fields differently, so the same six values can end up in
     * different fields.
     */
    constructor(first: Any?, third: Any?, fourth: Any?, fifth: Any?, second: w52, kind: Int) :
            this(kind, first, second, third, fourth, fifth)
    /**
     * Same fields as the constructor above, but the w52 is in third position and still stored in
     * second.
     */
    constructor(first: Any?, third: Any?, second: w52, fourth: Any?, fifth: Any?, kind: Int) :
            this(kind, first, second, third, fourth, fifth)

    /**
     * Kind 1: the branch casts the argument to Int, so invoking with any other value throws.
     */
    constructor(first: ArrayList<*>, fourth: cd1, third: je1, fifth: dv0, second: w52) :
            this(1, first, second, third, fourth, fifth)
    /**
     * Kind 4: first and fifth are both s52. Swapping them at a call site still compiles but
     * changes which slot of cd1.a each value fills.
     */
    constructor(fourth: cd1, third: je1, first: s52, second: w52, fifth: s52) :
            this(4, first, second, third, fourth, fifth)
    /**
     * Kind 3: first and second are both xc1, so they carry the same swap risk. The argument must
     * be an Int.
     */
    constructor(fourth: cd1, third: je1, fifth: uv, first: xc1, second: xc1) :
            this(3, first, second, third, fourth, fifth)
    /**
     * Kind 8: the argument must be an it2. Here first holds the dc1 and third the pb1, while kind
     * 7 expects a pb1 in first and a dc1 in second, so the two layouts are not interchangeable.
     */
    constructor(first: dc1, third: pb1, fifth: uv, fourth: jb1, second: w52) :
            this(8, first, second, third, fourth, fifth)
    /**
     * Kind 12 passes the argument to qr1.a without a cast. Kind 11 uses the same types for first
     * and third but expects fl1 and DisplayMetrics in fourth and fifth.
     */
    constructor(first: qr1, third: wg1, fourth: ah1, second: w52, fifth: dv0) :
            this(12, first, second, third, fourth, fifth)

    /**
     * Every branch reads all five fields, and a null in any field fails its non-null cast. Kinds
     * 1, 3, 5, 7, 8, 11, 13 and 14 also cast the argument, so a wrong argument throws before the
     * target call runs.
     */
    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> cd1.a(
                this.first as xc1,
                this.second as w52,
                this.third as je1,
                this.fourth as cd1,
                this.fifth as uv,
                p1
            )
            1 -> cd1.a(
                this.fourth as cd1,
                this.first as ArrayList<*>,
                this.third as je1,
                this.fifth as dv0,
                this.second as w52,
                p1 as Int
            )
            // Kind 2 has no fixed-kind constructor; first must be a List and third a
            // function.
            2 -> cd1.a(
                this.first as List<*>,
                this.third as (Any?) -> Any?,
                this.second as w52,
                this.fourth as cd1,
                this.fifth as uv,
                p1
            )
            3 -> cd1.a(
                this.fourth as cd1,
                this.third as je1,
                this.fifth as uv,
                this.first as xc1,
                this.second as xc1,
                p1 as Int
            )
            4 -> cd1.a(
                this.fourth as cd1,
                this.third as je1,
                this.first as s52,
                this.second as w52,
                this.fifth as s52,
                p1
            )
            5 -> kg5.a(
                this.first as TextView,
                this.third as s52,
                this.fourth as s52,
                this.fifth as s52,
                this.second as w52,
                p1 as JSONObject
            )
            6 -> m21.a(
                this.first as m21,
                this.second as View,
                this.fifth as uv,
                this.third as Drawable,
                this.fourth as List<*>,
                p1
            )
            // Kind 7 is the only branch that takes an o12 (held in fourth), and it needs a Uri
            // argument.
            7 -> pb1.a(
                this.first as pb1,
                this.second as dc1,
                this.fifth as uv,
                this.third as jb1,
                this.fourth as o12,
                p1 as Uri
            )
            8 -> pb1.a(
                this.first as dc1,
                this.third as pb1,
                this.fifth as uv,
                this.fourth as jb1,
                this.second as w52,
                p1 as it2
            )
            // first is cast to ObjectRef without checking its element type, so what the ref holds
            // is left for qn5.a to handle.
            9 -> qn5.a(
                this.first as ObjectRef<*>,
                this.second as dv0,
                this.third as String,
                this.fourth as qn5,
                this.fifth as uv,
                p1
            )
            10 -> qq1.a(
                this.first as qq1,
                this.third as wq1,
                this.second as w52,
                this.fourth as iq1,
                this.fifth as uv,
                p1
            )
            11 -> qr1.a(
                this.first as qr1,
                this.third as wg1,
                this.fourth as fl1,
                this.fifth as DisplayMetrics,
                this.second as w52,
                p1 as List<*>
            )
            12 -> qr1.a(
                this.first as qr1,
                this.third as wg1,
                this.fourth as ah1,
                this.second as w52,
                this.fifth as dv0,
                p1
            )
            // Kind 13 is the only branch that takes neither a w52 nor a uv. The argument must be
            // an e72.
            13 -> u1_2.a(
                this.first as Context,
                this.second as m4,
                this.third as kq4,
                this.fourth as us4,
                this.fifth as mx3,
                p1 as e72
            )
            14 -> v21.a(
                this.first as v21,
                this.third as View,
                this.fourth as dv0,
                this.fifth as p21,
                this.second as w52,
                p1 as pw1
            )
            else -> xa1.a(
                this.first as xa1,
                this.third as ab1,
                this.second as w52,
                this.fourth as s52,
                this.fifth as s52,
                p1
            )
        }
    }
}
