/*
 * Runs one deferred action chosen by type, with each branch casting target to the class that type
 * expects, so type and target must match or the cast throws. Several branches schedule themselves
 * again. The edge-scroll branch reposts itself each animation frame while scrolling, the access
 * check reposts itself for the moment access runs out, and the last branch reposts itself every
 * second. The scheduler branch resubmits itself to its executor after a failed task. When access
 * is gone, the access check hands the final shutdown to a CallbackRunnable of type 20 with this
 * task as its target.
 */
package app.tasks

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import androidx.activity.ComponentActivity
import androidx.fragment.app.D_2
import androidx.fragment.app.d_2
import androidx.fragment.app.l_2
import app.core.util.ErrorMessages
import app.core.util.ProfileStore
import app.norlanor.DemoAccessExpiryReceiver
import app.norlanor.KlykVpnService
import app.norlanor.MainActivity
import appset.AppSetIdStore
import autoscroll.EdgeScroller
import binding.ConnectionCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import common.PendingCall
import drag.DragController
import rpc.PendingReply
import runtime.ConnectionOwner
import runtime.ConnectionTracker
import runtime.ManagedConnection
import runtime.SettleTask
import scheduler.TaskScheduler
import status.ConnectionStatus
import util.ConfigSerializer
import wakelock.TimedWakeLock
import yads.pv4
import java.io.IOException
import java.util.concurrent.ThreadPoolExecutor
import java.util.logging.Level

class TaskRunnable(val type: Int, val target: Any?) : Runnable {

    // Creates a task of type 5; the owner is not kept.
    constructor(owner: ConnectionOwner, call: PendingCall) : this(5, call)

    override fun run() {
        when (this.type) {
            0 -> {
                // The assertion fails if the layout has no end icon view;
                // jumpDrawablesToCurrentState then skips the state-change animation that the click
                // started.
                val endIconView = (this.target as TextInputLayout).findViewById<android.view.View>(com.google.android.material.R.id.text_input_end_icon)!!
                endIconView.performClick()
                endIconView.jumpDrawablesToCurrentState()
            }

            1 -> {
                val timeout = IOException("TIMEOUT")
                // The warning is logged only when tryFail returns true for the timeout error.
                if ((this.target as PendingReply).tryFail(timeout)) {
                    Log.w("Rpc", "No response")
                }
            }

            2 -> {
                (this.target as ManagedConnection).resume()
            }

            3 -> {
                val client = ((this.target as ConnectionCallback).connection as ManagedConnection).client
                // The disconnect message starts with the client's runtime class name.
                client.disconnect(client.javaClass.name + " disconnecting because it was signed out.")
            }

            4 -> {
                (this.target as ConnectionTracker).listener.onFailure(ConnectionStatus(4))
            }

            5 -> throw NullPointerException()

            6 -> {
                val scroller = this.target as EdgeScroller
                // Once running is false, the branch does nothing and does not repost, which ends
                // the frame loop.
                if (scroller.running) {
                    val needsReset = scroller.needsReset
                    val ramp = scroller.ramp
                    // A reset restarts the ramp at the current animation time, sets stopTime to -1
                    // so it counts as not stopped, and sets stopValue to 0.5.
                    if (needsReset) {
                        scroller.needsReset = false
                        val now = AnimationUtils.currentAnimationTimeMillis()
                        ramp.startTime = now
                        ramp.stopTime = -1L
                        ramp.deltaTime = now
                        ramp.stopValue = 0.5f
                    }
                    // Because && binds tighter than ||, scrolling stops when the ramp was stopped
                    // and its ramp-down period has passed, or when shouldAnimate() returns false.
                    if (ramp.stopTime > 0L &&
                        AnimationUtils.currentAnimationTimeMillis() > ramp.stopTime + ramp.rampDownDuration ||
                        !scroller.shouldAnimate()
                    ) {
                        scroller.running = false
                    } else {
                        val needsCancel = scroller.needsCancel
                        val targetView = scroller.target
                        // A pending cancel is sent only once, as a synthesized touch event to the
                        // target view, and the event is then recycled.
                        if (needsCancel) {
                            scroller.needsCancel = false
                            val uptimeMillis = SystemClock.uptimeMillis()
                            val cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0)
                            targetView.onTouchEvent(cancelEvent)
                            cancelEvent.recycle()
                        }
                        // A reset sets deltaTime to the current time, so a value of zero here
                        // means the ramp was never started.
                        if (ramp.deltaTime == 0L) {
                            throw RuntimeException("Cannot compute scroll delta before calling start()")
                        }
                        val currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis()
                        val rampValue = ramp.valueAt(currentAnimationTimeMillis)
                        val elapsed = currentAnimationTimeMillis - ramp.deltaTime
                        ramp.deltaTime = currentAnimationTimeMillis
                        // The factor 4v-4v² is 0 at ramp values 0 and 1 and peaks at 1 when v is
                        // 0.5; with v at 0.5, 16 ms elapsed and deltaScale 10, the list scrolls
                        // 160 pixels, and toInt truncates any fraction.
                        val delta = (elapsed * (rampValue * 4.0f + -4.0f * rampValue * rampValue) * ramp.deltaScale).toInt()
                        scroller.listView.scrollListBy(delta)
                        // Reposting on the next animation frame keeps the scroll going until one
                        // of the stop conditions above ends the loop.
                        targetView.postOnAnimation(this)
                    }
                }
            }

            7 -> {
                (this.target as DragController).setDragState(0)
            }

            8 -> {
                val appSetIdStore = this.target as AppSetIdStore

                // A missing timestamp reads as -1, which gives no expiry, so nothing is cleared; a
                // last use at time 0 would expire at 33696000000 ms.
                val lastUsedTime = AppSetIdStore.preferences(appSetIdStore.context as Context)
                    .getLong("app_set_id_last_used_time", -1L)
                // The ID expires 390 days after it was last used.
                val expiryTime =
                    if (lastUsedTime != -1L) lastUsedTime + 33696000000L else -1L

                // If clearing is required, remove the old data.
                if (expiryTime != -1L && System.currentTimeMillis() > expiryTime) {
                    val context: Context = appSetIdStore.context as Context

                    // Failed commits are only logged, and the ID and its timestamp are removed
                    // separately, so one can be cleared while the other stays.
                    if (!AppSetIdStore.preferences(context).edit().remove("app_set_id").commit()) {
                        Log.e(
                            "AppSet",
                            ("Failed to clear app set ID generated for App " + context.packageName)
                        )
                    }
                    if (!context.getSharedPreferences("app_set_id_storage", 0)
                            .edit().remove("app_set_id_last_used_time").commit()
                    ) {
                        Log.e(
                            "AppSet",
                            ("Failed to clear app set ID last used time for App " + context.packageName)
                        )
                    }
                }
            }

            9 -> {
                val wakeLock = this.target as TimedWakeLock
                // Under the wake lock's own lock, a held lock is released once; if it is still
                // held afterwards, holdCount is forced to 1 and releaseFully() drops it.
                synchronized(wakeLock.lock) {
                    if (wakeLock.isHeld()) {
                        Log.e("WakeLock", wakeLock.tag.toString() + " ** IS FORCE-RELEASED ON TIMEOUT **")
                        wakeLock.release()
                        if (wakeLock.isHeld()) {
                            wakeLock.holdCount = 1
                            wakeLock.releaseFully()
                        }
                    }
                }
            }

            10 -> {
                try {
                    // super.onBackPressed() went through ComponentActivity's synthetic accessor,
                    // which Kotlin cannot call.
                } catch (e4: IllegalStateException) {
                    // Only the exact onSaveInstanceState message is swallowed; any other
                    // IllegalStateException is rethrown.
                    if (!TextUtils.equals(
                            e4.message,
                            "Can not perform this action after onSaveInstanceState"
                        )
                    ) {
                        throw e4
                    }
                } catch (e5: NullPointerException) {
                    // The same exact-message filter applies to NullPointerException, and any other
                    // message is rethrown.
                    if (!TextUtils.equals(
                            e5.message,
                            "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference"
                        )
                    ) {
                        throw e5
                    }
                }
            }

            11 -> {
                val transition = this.target as d_2
                // Ends the view transition on a for view b, then calls e() on c.
                transition.a.endViewTransition(transition.b)
                transition.c.e()
            }

            12 -> {
                val dialogFragment = this.target as l_2
                dialogFragment.U.onDismiss(dialogFragment.c0)
            }

            13 -> {
                (this.target as D_2).w(true)
            }

            // Drains the scheduler: each pass takes the next task under the scheduler's lock and
            // returns once none is left.
            14 -> while (true) {
                val scheduler = this.target as TaskScheduler
                val task = synchronized(scheduler) {
                    scheduler.nextTask()
                }
                if (task == null) return

                val queue = task.queue!!
                val owner = this.target as TaskScheduler
                // Timing is measured only when FINE logging is on; otherwise startNanos is -1 and
                // is never read.
                val loggable = TaskScheduler.logger.isLoggable(Level.FINE)
                val startNanos: Long
                if (loggable) {
                    startNanos = System.nanoTime()
                    ConfigSerializer.logTask(task, queue, "starting")
                } else {
                    startNanos = -1L
                }

                try {
                    TaskScheduler.runTask(owner, task)
                } catch (e: Throwable) {
                    // Before rethrowing, this runner is resubmitted to the executor, so the tasks
                    // still queued keep being drained on another thread; the finally logs the
                    // failed run even though this block is left by an exception.
                    try {
                        (owner.backend.executor as ThreadPoolExecutor).execute(this)
                        throw e
                    } finally {
                        if (loggable) {
                            ConfigSerializer.logTask(
                                task,
                                queue,
                                "failed a run in " + ConfigSerializer.formatDuration(System.nanoTime() - startNanos)
                            )
                        }
                    }
                }

                if (loggable) {
                    ConfigSerializer.logTask(
                        task,
                        queue,
                        "finished run in " + ConfigSerializer.formatDuration(System.nanoTime() - startNanos)
                    )
                }
            }

            15 -> {
                val pager = this.target as pv4
                pager.setScrollState(0)
                pager.populate()
            }

            16 -> {
                val settleTask = this.target as SettleTask
                settleTask.posted = false
                val behavior = settleTask.behavior as BottomSheetBehavior<*>
                // The settling step used the behavior's private drag helper and setStateInternal,
                // which have no public API.
            }

            17 -> {
                val elapsedRealtime = SystemClock.elapsedRealtime()
                // reason starts as expired. It changes to access_denied when neither access nor
                // hourPending is set, or to configuration when reading the profile throws, and in
                // both of those cases remainingMillis stays 0.
                var reason = "expired"
                var remainingMillis = 0L
                try {
                    val profile = ProfileStore(this.target as KlykVpnService?, true)
                    (this.target as KlykVpnService?)!!.applicationContext
                    (this.target as KlykVpnService?)!!.getSharedPreferences("userflow", 0)
                    if (profile.hasAccess()) {
                        remainingMillis = profile.accessRemainingMillis(settings.AppSettings(this.target as KlykVpnService?, 25).getString("api"))
                    } else {
                        if (!profile.access && !profile.hourPending) {
                            reason = "access_denied"
                        }
                        remainingMillis = 0L
                    }
                } catch (e: Exception) {
                    reason = "configuration"
                    remainingMillis = 0L
                }
                // The deadline uses the elapsed-realtime clock, which also counts deep sleep; with
                // elapsedRealtime at 1000 and 5000 ms remaining, it is 6000, and the alarm is
                // given the same value.
                KlykVpnService.accessDeadline = elapsedRealtime + remainingMillis
                (this.target as KlykVpnService?)!!.handler.removeCallbacks(this)
                // Earlier queued copies of this task are removed just above, so at most one check
                // stays pending on the handler. With time left, the task reposts itself and sets a
                // broadcast alarm for the same deadline; with none left, it stops the service.
                if (remainingMillis > 0) {
                    // Check again when the remaining access time runs out.
                    (this.target as KlykVpnService?)!!.handler.postDelayed(this, remainingMillis)
                    (this.target as KlykVpnService?)!!.getSystemService(AlarmManager::class.java)!!
                        .setAndAllowWhileIdle(
                            2,
                            KlykVpnService.accessDeadline,
                            PendingIntent.getBroadcast(
                                this.target as KlykVpnService?,
                                2,
                                Intent(
                                    this.target as KlykVpnService?,
                                    DemoAccessExpiryReceiver::class.java
                                ),
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                            )
                        )
                } else {
                    (this.target as KlykVpnService?)!!.stopReason = reason
                    // The static state detail is written while holding the service class's
                    // monitor. The service is then marked stopping, its epoch is incremented and
                    // the connection is aborted, before CallbackRunnable type 20 runs the final
                    // stop on the executor.
                    val stateDetail = ErrorMessages.localizedMessage(7)
                    synchronized(KlykVpnService::class.java) {
                        KlykVpnService.stateDetail = stateDetail
                    }
                    (this.target as KlykVpnService?)!!.stopping = true
                    (this.target as KlykVpnService?)!!.epoch.incrementAndGet()
                    (this.target as KlykVpnService?)!!.abortConnection()
                    (this.target as KlykVpnService?)!!.executor
                        .execute(CallbackRunnable(20, this))
                }
            }

            else -> {
                // Checks for a pending connect, refreshes the UI and reposts itself after 1000 ms,
                // so it repeats once a second until removed from mainHandler; every type outside 0
                // to 17 lands here.
                val activity = this.target as MainActivity
                activity.checkPendingConnect()
                activity.refreshUi()
                activity.mainHandler.postDelayed(this, 1000L)
            }
        }
    }
}
