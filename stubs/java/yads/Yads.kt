// Stands in for the Yandex Mobile Ads SDK internals (yads.*) that the merged lambda groups call: types and called members only.
package yads

import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.method.KeyListener
import android.util.DisplayMetrics
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import ads.AdTask
import androidx.recyclerview.widget.RecyclerView
import app.dispatch.InputBinding
import com.yandex.mobile.ads.common.AdRequestError
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.r_2
import org.json.JSONArray
import org.json.JSONObject

class aa6
class ab1
class ae1
class ah1
class as4 { fun b() {} }
class ba6
class bs5 { companion object { fun a(a: bs5) {} } }
class c01 { companion object { fun a(a: c01, b: dv0, c: ArrayList<*>, d: Any?, e: nr5): Any? = null } }
class c84 { companion object { fun a(a: Context, b: c84): Any? = null } }
class ca6 { companion object {
    fun a(a: ca6, b: aa6): Any? = null
    fun a(a: ca6, b: g86): Any? = null
    fun a(a: ca6, b: u86): Any? = null
} }
class cb1 { companion object {
    fun a(a: cb1, b: View, c: w52, d: p21, e: Any?): Any? = null
    fun a(a: fb1, b: s52, c: w52, d: s52, e: Any?): Any? = null
} }
class cd1 { companion object {
    fun a(a: xc1, b: w52, c: je1, d: cd1, e: Any?): Any? = null
    fun a(a: xc1, b: ObjectRef<*>, c: je1, d: KeyListener, e: w52, f: (Any?) -> Any?, g: InputBinding, h: o12, i: Any?): Any? = null
    fun a(a: xc1, b: w52, c: je1, d: cd1, e: uv, f: Any?): Any? = null
    fun a(a: cd1, b: ArrayList<*>, c: je1, d: dv0, e: w52, f: Int): Any? = null
    fun a(a: List<*>, b: (Any?) -> Any?, c: w52, d: cd1, e: uv, f: Any?): Any? = null
    fun a(a: cd1, b: je1, c: uv, d: xc1, e: xc1, f: Int): Any? = null
    fun a(a: cd1, b: je1, c: s52, d: w52, e: s52, f: Any?): Any? = null
    fun a(a: ObjectRef<*>, b: je1, c: st): Any? = null
    fun a(a: ObjectRef<*>, b: je1, c: zx2): Any? = null
    fun a(a: ae1, b: w52): Any? = null
} }
class cm1
class da6 { companion object {
    fun a(a: da6, b: AdRequestError): Any? = null
    fun a(a: da6, b: ba6): Any? = null
} }
class dc1
class dc5 { companion object { fun a(a: ec5) {} } }
class dn1
class dv0 { companion object { fun a(a: dv0) {} } }
class e72
class ec0 { companion object { fun a(a: ec0, b: kz3): Any? = null } }
class ec5
class fb1
class fh { companion object { fun a(a: nh, b: Context): Any? = null } }
class fl1
class g4 { companion object { fun a(a: Context, b: g4): Any? = null } }
class g81
class g86
class gc1
class h26 { fun requestLayout() {} }
class ha1
class hc1 { companion object { fun a(a: hc1, b: ri1, c: w52, d: gc1, e: Any?): Any? = null } }
class hs3 { companion object { fun a(a: ux2, b: wa0): Any? = null } }
class iq1
class it2
class iw2 { companion object { fun a(a: iw2) {} } }
class jb0 { companion object { fun a(a: jb0, b: kz3): Any? = null } }
class jb1
class je1
class jj1
class jp1
class jz0 { companion object { fun a(a: Int?, b: dv0, c: String, d: Any?, e: JSONArray): Any? = null } }
class ka1 { companion object { fun a(a: ka1, b: cm1, c: uv, d: ha1, e: Any?): Any? = null } }
class kg5 { companion object { fun a(a: TextView, b: s52, c: s52, d: s52, e: w52, f: JSONObject): Any? = null } }
class km { fun b() {} }
class ko5 { companion object { fun b(a: AdTask) {} } }
class kq4
class kz3
class lq1
class m21 { companion object { fun a(a: m21, b: View, c: uv, d: Drawable, e: List<*>, f: Any?): Any? = null } }
class m4
class m54
class m84 { companion object { fun a(a: m84) {} } }
class mq1
class mt1 { companion object { fun a(a: mt1) {} } }
class mx3
class nh
class nm1
class nr5
class nw0 { companion object { fun a(a: View.OnClickListener, b: View): Any? = null } }
class o12
class or3 { companion object {
    fun a(a: wa0) {}
    fun a(a: or3) {}
} }
class p21
class p22 { companion object { fun a(a: p22, b: y12): Any? = null } }
class p34 { companion object { fun a(a: r34) {} } }
class pb1 { companion object {
    fun a(a: pb1, b: dc1, c: uv, d: jb1, e: Any?): Any? = null
    fun a(a: pb1, b: dc1, c: uv, d: jb1, e: o12, f: Uri): Any? = null
    fun a(a: dc1, b: pb1, c: uv, d: jb1, e: w52, f: it2): Any? = null
} }
class pm1 { companion object { fun a(a: tm1, b: ArrayList<*>, c: nm1, d: uv, e: Int): Any? = null } }
class ps2
class pv4 {
    fun setScrollState(s: Int) {}
    fun populate() {}
}
class pw1
class py5 { companion object { fun a(a: py5) {} } }
class qi1 { companion object { fun a(a: jj1, b: ObjectRef<*>, c: qi1, d: RecyclerView, e: Boolean): Any? = null } }
class qn5 { companion object { fun a(a: ObjectRef<*>, b: dv0, c: String, d: qn5, e: uv, f: Any?): Any? = null } }
class qq1 { companion object {
    fun a(a: qq1, b: wq1, c: w52, d: lq1, e: Any?): Any? = null
    fun a(a: wq1, b: mq1, c: w52, d: qq1, e: uv, f: w21, g: jp1, h: ArrayList<*>, i: Boolean): Any? = null
    fun a(a: qq1, b: wq1, c: w52, d: iq1, e: uv, f: Any?): Any? = null
} }
class qr1 { companion object {
    fun a(a: qr1, b: wg1, c: fl1, d: DisplayMetrics, e: w52, f: List<*>): Any? = null
    fun a(a: qr1, b: wg1, c: ah1, d: w52, e: dv0, f: Any?): Any? = null
} }
class r34
class ri1
class rn0 { fun b() {} }
class rq1 { companion object { fun a(a: g81, b: ue5, c: w52, d: DisplayMetrics, e: Any?): Any? = null } }
class s16 { companion object { fun a(a: ImageView, b: View): Any? = null } }
class s52
class s9
class sf1 { companion object { fun a(a: sf1, b: s9): Any? = null } }
class st
class tm1
class tv5 { companion object { fun a(a: m54, b: (Any?) -> Any?): Any? = null } }
class u1_2 { companion object { fun a(a: Context, b: m4, c: kq4, d: us4, e: mx3, f: e72): Any? = null } }
class u86
class ue5
class ur2 { companion object { fun a(a: BooleanRef, b: ps2): Any? = null } }
class us4
class uv
class ux2
class uz0 { companion object { fun a(a: uz0, b: Any?, c: dv0, d: String, e: nr5): Any? = null } }
class v21 { companion object {
    fun a(a: v21, b: View, c: dv0, d: p21, e: w52, f: pw1): Any? = null
    fun a(a: vg1, b: dv0): Any? = null
} }
class vg1
class w21
class w52
class wa0
class wb1 { companion object { fun a(a: ObjectRef<*>) {} } }
class wg1
class wm1
class wq1
class wq5 { companion object { fun a(a: wq5) {} } }
class ww1 { companion object { fun a(a: ww1) {} } }
class wx2 { companion object { fun a(a: ObjectRef<*>): Any? = null } }
class xa1 { companion object { fun a(a: xa1, b: ab1, c: w52, d: s52, e: s52, f: Any?): Any? = null } }
class xc1
class xf { companion object { fun a(a: r_2) {} } }
class xm0 { companion object { fun a(a: xm0, b: Bitmap): Any? = null } }
class xu0 { companion object { fun a(a: xu0): Any? = null } }
class y12
class y1_2 { companion object { fun a(a: Application): Any? = null } }
class yd4 { companion object { fun a(a: yd4): Any? = null } }
class ym1 { companion object { fun a(a: ym1, b: dn1, c: wm1, d: w52, e: Any?): Any? = null } }
class zg0 { companion object { fun a(a: zg0): Any? = null } }
class zq { companion object { fun a(a: zq): Any? = null } }
class zx2
// Members the Java classes of the app call (static ones with @JvmStatic).
class jf1 { companion object { @JvmStatic fun a(a: jf1, b: DialogInterface) {} } }
class rs0 { companion object { @JvmStatic fun a(a: Function0<*>, b: DialogInterface) {} } }
class ss0 { companion object { @JvmStatic fun a(a: ss0, b: DialogInterface) {} } }
class tl0 { companion object {
    @JvmStatic fun a(a: Function1<*, *>, b: DialogInterface, c: Int) {}
    @JvmStatic fun a(a: Function0<*>, b: DialogInterface, c: Int) {}
} }
interface ob3 { fun invoke(a: Any?) }
class hf4
class w32 { companion object { @JvmStatic fun a(a: Boolean, b: hf4) {} } }
class ud5 { companion object { @JvmStatic fun a(a: Function1<*, *>, b: CompoundButton, c: Boolean) {} } }
class jm0
class vd5 { companion object { @JvmStatic fun a(a: vd5, b: jm0, c: CompoundButton, d: Boolean) {} } }
class sn { fun a(a: Long) {}; fun b(a: String, b: Long, c: Long) {} }
class c06 { fun a(a: Any?, b: Long) {}; fun b(a: String, b: Long, c: Long) {} }
class m72 { companion object { @JvmStatic fun a(a: Long, b: Function0<*>, c: Function0<*>) {} } }
