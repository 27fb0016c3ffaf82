/*
 * Packs eight captured values and a kind code into a one-argument function. Kind 0 forwards them
 * with the argument to cd1.a, and kind 1 forwards them to qq1.a with the argument cast to Boolean.
 * Only the two public constructors can build an instance, so kind is always 0 or 1, and each field
 * already has the type its branch casts it to.
 */
package app.dispatch

import android.text.method.KeyListener
import java.util.ArrayList
import kotlin.jvm.internal.Ref.ObjectRef
import yads.cd1
import yads.je1
import yads.jp1
import yads.mq1
import yads.o12
import yads.qq1
import yads.uv
import yads.w21
import yads.w52
import yads.wq1
import yads.xc1

// Forwards its argument, together with the captured values, to the call picked by [kind].
class DispatchFunction private constructor(
    @JvmField val kind: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: w52,
    @JvmField val fourth: Any?,
    @JvmField val fifth: Any?,
    @JvmField val sixth: Any?,
    @JvmField val seventh: Any?,
    @JvmField val eighth: Any?
) : (Any?) -> Any? {

    /**
     * Builds kind 0. fourth and fifth come before third in the parameter list, which is the order
     * the kind 0 branch passes them to cd1.a.
     */
    constructor(
        first: xc1,
        second: ObjectRef<*>,
        fourth: je1,
        fifth: KeyListener,
        third: w52,
        sixth: (Any?) -> Any?,
        seventh: InputBinding,
        eighth: o12
    ) : this(0, first, second, third, fourth, fifth, sixth, seventh, eighth)

    constructor(
        first: wq1,
        second: mq1,
        third: w52,
        fourth: qq1,
        fifth: uv,
        sixth: w21,
        seventh: jp1,
        eighth: ArrayList<*>
    ) : this(1, first, second, third, fourth, fifth, sixth, seventh, eighth)

    /**
     * third is declared as w52, so neither branch casts it. For kind 1, an argument that is not a
     * Boolean fails the cast and throws before qq1.a runs.
     */
    override fun invoke(p: Any?): Any? = when (kind) {
        0 -> cd1.a(
            first as xc1,
            second as ObjectRef<*>,
            fourth as je1,
            fifth as KeyListener,
            third,
            sixth as (Any?) -> Any?,
            seventh as InputBinding,
            eighth as o12,
            p
        )
        else -> qq1.a(
            first as wq1,
            second as mq1,
            third,
            fourth as qq1,
            fifth as uv,
            sixth as w21,
            seventh as jp1,
            eighth as ArrayList<*>,
            p as Boolean
        )
    }
}
