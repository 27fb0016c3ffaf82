/*
 * Runs one of many small deferred actions, chosen by type when run() is called. Each action casts
 * target to the class its type expects, so type and target must be paired at construction or the
 * cast throws ClassCastException. Any type outside 0 to 28 falls to the last branch and is cast to
 * h26. Type 20 expects a TaskRunnable that wraps the VPN service.
 */
package app.tasks

import ads.AdTask
import android.os.Trace
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import app.core.util.ApiClient
import app.norlanor.KlykVpnService
import settings.AppSettings
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.textfield.TextInputLayout
import common.PrefsQueue
import androidx.core.content.ContextCompat
import deferred.DeferredTask
import emoji.MetadataParser
import androidx.core.provider.FontsContractCompat
import io.appmetrica.analytics.impl.B0_2
import io.appmetrica.analytics.impl.H2_2
import io.appmetrica.analytics.impl.L1_2
import io.appmetrica.analytics.impl.Q0_2
import io.appmetrica.analytics.impl.ab_2
import org.json.JSONObject
import util.ConfigSerializer
import yads.as4
import yads.bs5
import yads.dc5
import yads.dv0
import yads.ec5
import yads.h26
import yads.iw2
import yads.km
import yads.ko5

class CallbackRunnable(val type: Int, val target: Any?) : Runnable {

    /**
     * Writes every queued item followed by the separator into one string under the queue's key, so
     * the stored value always ends in a separator; for example, items a and b with separator ','
     * give 'a,b,'.
     */
    private fun persistJoinedStrings() {
        val queue = this.target as PrefsQueue
        // Holding the items lock for the whole build and commit stops other threads that take the
        // same lock from changing the list mid-iteration; commit writes synchronously on the
        // calling thread.
        synchronized(queue.items) {
            val edit = queue.prefs.edit()
            val key = queue.key
            val stringBuilder = StringBuilder()
            for (item in queue.items) {
                stringBuilder.append(item)
                stringBuilder.append(queue.separator)
            }
            edit.putString(key, stringBuilder.toString()).commit()
        }
    }

    override fun run() {
        when (this.type) {
            0 -> {
                (this.target as ClearIconController).animateIcon(true)
            }

            1 -> {
                val controller = this.target as DropdownIconController
                // Reads the popup state once, so the animation and the stored flag always agree.
                val popupShowing = controller.autoCompleteView.isPopupShowing
                controller.animateIcon(popupShowing)
                controller.popupShowing = popupShowing
            }

            2 -> {
                (this.target as TextInputLayout).editText!!.requestLayout()
            }

            3 -> {
                (this.target as ComponentActivity).invalidateMenu()
            }

            4 -> {
                val reporter = this.target as androidx.activity.k_2
                // Runs the pending action at most once: it is cleared after running, so a later
                // run of this task finds null and does nothing.
                val pending = reporter.d
                if (pending != null) {
                    pending.run()
                    reporter.d = null
                }
            }

            5 -> {
                DeferredTask.runTask(this.target as DeferredTask)
            }

            6 -> {
                val loader = this.target as androidx.emoji2.text.o_2

                // Returns early when h holds no callback, checked under the d lock that also
                // guards the notifications below.
                synchronized(loader.d) {
                    if (loader.h == null) return
                }
                try {
                    val font = loader.c()
                    val resultCode = font.resultCode
                    if (resultCode == 2) {
                        synchronized(loader.d) {}
                    }
                    // Any non-zero result code throws here and lands in the outer catch, which
                    // calls onFailed instead of onLoaded.
                    if (resultCode != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }
                    val metadata = try {
                        // Each beginSection has a matching endSection in a finally, so the trace
                        // sections stay balanced even when building the typeface or parsing
                        // throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val typeface = FontsContractCompat.buildTypeface(loader.a, null, arrayOf(font))
                        val buffer = ConfigSerializer.mapFile(loader.a, font.uri)
                        // A missing buffer or typeface is turned into an exception, so it is
                        // reported through onFailed like every other failure.
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            com.google.firebase.messaging.u_2(typeface, MetadataParser.parse(buffer))
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }
                    // The callback is read again under the lock, so one removed in the meantime is
                    // skipped; b() runs on both the success path and the failure path.
                    synchronized(loader.d) {
                        loader.h?.onLoaded(metadata)
                    }
                    loader.b()
                } catch (e: Throwable) {
                    synchronized(loader.d) {
                        loader.h?.onFailed(e)
                    }
                    loader.b()
                }
            }

            7 -> {
                val dispatcher = this.target as androidx.lifecycle.C
                // Pause is handled first, so the stop check below sees e set in the same run; with
                // d and c both 0, both events fire, while d 1, c 0 and e false send nothing.
                val resumedCount = dispatcher.d
                val registry = dispatcher.h
                if (resumedCount == 0) {
                    dispatcher.e = true
                    registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE)
                }
                if (dispatcher.c == 0 && dispatcher.e) {
                    registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP)
                    dispatcher.f = true
                }
            }

            8 -> {
                (this.target as com.google.android.material.timepicker.e).f()
            }

            9 -> {
                persistJoinedStrings()
            }

            10 -> {
                val bindRequest = this.target as com.google.firebase.messaging.F_2
                Log.w(
                    "FirebaseMessaging",
                    "Service took too long to process intent: " + bindRequest.a.action + " finishing."
                )
                bindRequest.b.d(null)
            }

            11 -> {
                (this.target as B0_2).o()
            }

            12 -> {
                H2_2.a(this.target as H2_2)
            }

            13 -> {
                L1_2.a(this.target as L1_2)
            }

            14 -> {
                Q0_2.b(this.target as Array<Any?>)
            }

            15 -> {
                ab_2.a(this.target as ab_2)
            }

            16 -> {
                (this.target as io.appmetrica.analytics.impl.d_2).a()
            }

            17 -> {
                io.appmetrica.analytics.push.impl.G_2.a(this.target as io.appmetrica.analytics.push.impl.G_2)
            }

            18 -> {
                (this.target as CarouselLayoutManager).requestLayout()
            }

            19 -> {
                // Posts an empty JSON body to the activation path; the catch below discards every
                // exception, so a failed send leaves no trace.
                val appSettings = this.target as AppSettings
                try {
                    val client = ApiClient(appSettings)
                    client.setAuthToken("")
                    client.send(JSONObject(), "POST", "/v1/activation")
                } catch (e: Exception) {
                    // Failures are ignored.
                }
            }

            20 -> {
                // TaskRunnable type 17 builds this task with itself as the target, and that
                // runnable's own target is the VPN service; the VPN is stopped before the service
                // stops itself.
                val task = this.target as TaskRunnable
                val service = task.target as KlykVpnService
                service.stopVpn()
                service.stopSelf()
            }

            21 -> {
                val view = this.target as View
                // The non-null assertion throws NullPointerException if the input method service
                // cannot be obtained.
                ContextCompat.getSystemService(view.context, InputMethodManager::class.java)!!
                    .showSoftInput(
                        view,
                        1
                    )
            }

            22 -> {
                (this.target as as4).b()
            }

            23 -> {
                bs5.a(this.target as bs5)
            }

            24 -> {
                dc5.a(this.target as ec5)
            }

            25 -> {
                dv0.a(this.target as dv0)
            }

            26 -> {
                iw2.a(this.target as iw2)
            }

            27 -> {
                (this.target as km).b()
            }

            28 -> {
                ko5.b(this.target as AdTask)
            }

            else -> {
                (this.target as h26).requestLayout()
            }
        }
    }
}
