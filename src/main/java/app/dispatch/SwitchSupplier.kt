/*
 * Pairs two captured values with a kind code. When invoked, it casts both to the types that kind
 * expects and returns the result of that kind's static call. Twenty branches exist, and anything
 * outside 0 to 18 reaches xm0.a. Several targets take the same first type and differ only in the
 * second, so the kind decides the overload.
 */
package app.dispatch

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.yandex.mobile.ads.common.AdRequestError
import kotlin.jvm.internal.Ref.BooleanRef
import yads.aa6
import yads.ae1
import yads.ba6
import yads.c84
import yads.ca6
import yads.cd1
import yads.da6
import yads.dv0
import yads.ec0
import yads.fh
import yads.g4
import yads.g86
import yads.hs3
import yads.jb0
import yads.kz3
import yads.m54
import yads.nh
import yads.nw0
import yads.p22
import yads.ps2
import yads.s16
import yads.s9
import yads.sf1
import yads.tv5
import yads.u86
import yads.ur2
import yads.ux2
import yads.v21
import yads.vg1
import yads.w52
import yads.wa0
import yads.xm0
import yads.y12

// Returns the result of the call picked by [kind] on the two captured values.
class SwitchSupplier(
    @JvmField val first: Any?,
    @JvmField val kind: Int,
    @JvmField val second: Any?
) : () -> Any? {

    /**
     * Fixes kind to 8 and takes the nh before the Context, matching the order kind 8 passes them
     * to fh.a.
     */
    constructor(second: nh, first: Context) : this(first, 8, second)

    override fun invoke(): Any? = when (kind) {
        0 -> c84.a(first as Context, second as c84)
        // Kinds 1 to 3 all call ca6.a with the first value; the type of the second value (aa6, g86
        // or u86) picks the overload.
        1 -> ca6.a(first as ca6, second as aa6)
        2 -> ca6.a(first as ca6, second as g86)
        3 -> ca6.a(first as ca6, second as u86)
        4 -> cd1.a(first as ae1, second as w52)
        5 -> da6.a(first as da6, second as AdRequestError)
        6 -> da6.a(first as da6, second as ba6)
        7 -> ec0.a(first as ec0, second as kz3)
        8 -> fh.a(second as nh, first as Context)
        9 -> g4.a(first as Context, second as g4)
        10 -> hs3.a(first as ux2, second as wa0)
        11 -> jb0.a(first as jb0, second as kz3)
        12 -> nw0.a(first as View.OnClickListener, second as View)
        13 -> p22.a(first as p22, second as y12)
        14 -> s16.a(first as ImageView, second as View)
        15 -> sf1.a(first as sf1, second as s9)
        // The cast to a function type checks only that the value is a one-argument function. Its
        // parameter and return types are not checked here.
        16 -> tv5.a(first as m54, second as (Any?) -> Any?)
        17 -> ur2.a(first as BooleanRef, second as ps2)
        18 -> v21.a(first as vg1, second as dv0)
        else -> xm0.a(first as xm0, second as Bitmap)
    }
}
