/*
 * Captures a reference and a je1 and passes both, with the argument, to cd1.a. The overload is
 * chosen by kind: kind 0 casts the argument to st, and any other kind casts it to zx2.
 */
package app.dispatch

import kotlin.jvm.internal.Ref.ObjectRef
import yads.cd1
import yads.je1
import yads.st
import yads.zx2

class PairedFunction(
    @JvmField val first: ObjectRef<*>,
    @JvmField val second: je1,
    @JvmField val kind: Int
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> cd1.a(this.first, this.second, p1 as st)
            else -> cd1.a(this.first, this.second, p1 as zx2)
        }
    }
}
