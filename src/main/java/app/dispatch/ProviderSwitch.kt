/*
 * Defers a no-argument call on one captured target until invoked. Kinds 0 to 4 each pick their own
 * static call and cast. Any other kind reaches zq.a, so an out-of-range kind still needs a zq
 * target.
 */
package app.dispatch

import android.app.Application
import kotlin.jvm.internal.Ref.ObjectRef
import yads.wx2
import yads.xu0
import yads.y1_2
import yads.yd4
import yads.zg0
import yads.zq

// Returns the result of the call picked by [kind] on the captured [target].
class ProviderSwitch(
    @JvmField val kind: Int,
    @JvmField val target: Any?
) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> wx2.a(this.target as ObjectRef<*>)
            1 -> xu0.a(this.target as xu0)
            2 -> y1_2.a(this.target as Application)
            3 -> yd4.a(this.target as yd4)
            4 -> zg0.a(this.target as zg0)
            else -> zq.a(this.target as zq)
        }
    }
}
