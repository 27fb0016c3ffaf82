/*
 * Runs one deferred action on a captured target, chosen by kind. Most kinds hand the target to a
 * static call; kind 11 recreates an Activity, kind 12 queues a follow-up task, and the last branch
 * clears a pending flag. For kind 11, the shared HookCompat fields supply the reflective handles,
 * and the order is fixed. A RecreateWatcher is registered and a task carrying the token is posted
 * before the relaunch, and a task carrying the watcher is posted after it, also when the relaunch
 * throws.
 */
package app.dispatch

import android.app.Activity
import android.os.Build
import android.os.Handler
import compat.HookCompat
import compat.RecreateWatcher
import host.TaskHost
import java.lang.reflect.Method
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.r_2
import queue.TaskQueue
import sheet.SettleRunner
import tasks.PostTask
import yads.m84
import yads.mt1
import yads.or3
import yads.p34
import yads.py5
import yads.r34
import yads.rn0
import yads.wa0
import yads.wb1
import yads.wq5
import yads.ww1
import yads.xf

// Runs the action picked by [kind] on the captured [target].
class SwitchRunnable(
    @JvmField val kind: Int,
    @JvmField val target: Any?
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> m84.a(this.target as m84)
            1 -> mt1.a(this.target as mt1)
            // Kinds 2 and 3 both call or3.a; the target's cast type, wa0 or or3, selects the
            // overload.
            2 -> or3.a(this.target as wa0)
            3 -> or3.a(this.target as or3)
            4 -> p34.a(this.target as r34)
            5 -> py5.a(this.target as py5)
            // Kind 6 calls b() on the target itself, unlike the static calls around it.
            6 -> (this.target as rn0).b()
            7 -> wb1.a(this.target as ObjectRef<*>)
            8 -> wq5.a(this.target as wq5)
            9 -> ww1.a(this.target as ww1)
            10 -> xf.a(this.target as r_2)
            11 -> {
                val activity = this.target as Activity
                // A finishing Activity is not recreated at all.
                if (!activity.isFinishing) {
                    val sysSdk = Build.VERSION.SDK_INT
                    var handled = false
                    // From SDK 28 up, the platform recreate is used directly and the reflective
                    // path is skipped.
                    if (sysSdk >= 28) {
                        // the value is unused; the read only loads HookCompat
                        HookCompat.sHostClass
                        activity.recreate()
                        handled = true
                    } else {
                        // the value is unused; the read only loads HookCompat
                        HookCompat.sHostClass
                        // On 26 and 27 the reflective relaunch method is required. On lower levels
                        // it is not needed, and the plain recreate inside the try runs once the
                        // watcher is set up.
                        val isAffectedO = (sysSdk == 26 || sysSdk == 27)
                        val relaunchMethod: Method? = HookCompat.sScheduleTransactionMethod
                        // The reflective path runs only when at least one of the two hooks is set
                        // and, on 26 or 27, the relaunch method was found. Otherwise handled stays
                        // false.
                        if ((!isAffectedO || relaunchMethod != null) &&
                            (HookCompat.sPrimaryHook != null || HookCompat.sFallbackHook != null)
                        ) {
                            try {
                                // If the token or main-thread field reads null, or a read throws,
                                // handled stays false and the plain recreate below runs.
                                val token: Any? = HookCompat.sTokenField.get(activity)
                                val activityThread: Any? =
                                    if (token != null) HookCompat.sMainThreadField.get(activity) else null
                                if (token != null && activityThread != null) {
                                    val application = activity.application
                                    // The watcher is registered on the Application before the
                                    // relaunch. The token reaches it through the PostTask queued
                                    // on HookCompat.sHandler.
                                    val watcher = RecreateWatcher(activity)
                                    application.registerActivityLifecycleCallbacks(watcher)
                                    val mainHandler: Handler = HookCompat.sHandler
                                    mainHandler.post(PostTask(watcher, 19, token))
                                    try {
                                        if (isAffectedO) {
                                            // Calls the relaunch on the activity thread object
                                            // with the token, followed by fixed remaining
                                            // arguments: nulls, a zero and false flags.
                                            relaunchMethod!!.invoke(
                                                activityThread, token, null, null,
                                                0, false, null, null, false, false
                                            )
                                        } else {
                                            activity.recreate()
                                        }
                                    } catch (err: Throwable) {
                                        // The same task carrying the watcher is posted before the
                                        // error is rethrown. The outer catch then swallows the
                                        // error, leaving handled false, so a plain recreate
                                        // follows.
                                        mainHandler.post(PostTask(application, 20, watcher))
                                        throw err
                                    }
                                    // handled is set only after the relaunch has returned and the
                                    // second task has been posted.
                                    mainHandler.post(PostTask(application, 20, watcher))
                                    handled = true
                                }
                            } catch (ignored: Throwable) {
                                // any failure falls back to a plain recreate below
                            }
                        }
                    }
                    // Reached when the activity is not finishing and no path above set handled,
                    // including when a field read or the relaunch threw.
                    if (!handled) {
                        activity.recreate()
                    }
                }
            }
            12 -> {
                val taskHost = this.target as TaskHost
                // The new task wraps the same host with kind 16 and is handed to the host's queue.
                // That queue must be a TaskQueue, or the cast throws.
                val task = SwitchTask(16, taskHost)
                (taskHost.queue as TaskQueue).enqueue(task)
            }
            else -> {
                // Any kind above 12 lands here, so the target must be a SettleRunner, and only its
                // pending flag is cleared.
                val settleRunner = this.target as SettleRunner
                settleRunner.pending = false
                // The settling step used the side sheet's private drag helper, which has no public API.
            }
        }
    }
}
