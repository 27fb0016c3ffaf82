/*
 * Lets a user with a running VPN connection add time, an hour per the on-screen text, by watching
 * a rewarded ad, or confirm a view that already finished. onCreate reads connection_id and any
 * completed session saved for it, then builds the screen and registers the update receiver.
 * onResume either confirms that saved session through confirmReward or queues the ad load on the
 * single background executor with a 30 s timeout. confirmReward saves the session under
 * completed_reward before it queues the background confirmation. finishWithError and onDestroy
 * both set the cancelled flag that canLoadAd checks, and each reports an analytics outcome at most
 * once.
 */
package app.norlanor;

import ui.ViewFactory;

import settings.AppSettings;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import receiver.ServiceBroadcastReceiver;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.util.ApiClient;
import app.core.util.Analytics;
import app.core.util.ErrorMessages;
import app.core.util.HttpStatusException;
import app.core.util.ProfileStore;
import app.core.util.RewardTask;
import app.core.util.StateFlags;

import listeners.ActionClickListener;

import org.json.JSONObject;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import tasks.ActionRunnable;

public final class DemoAdActivity extends AppCompatActivity {
   public static final int DEFAULT_STATE = 0;
   /**
    * Stays empty unless the intent carries connection_id, and onCreate finishes the activity while
    * it is empty.
    */
   public String connectionId = "";
   public String adUnitId = "";
   public final StateFlags adState = new StateFlags();
   public String sessionId;
   /**
    * A session saved from an earlier completed view; when non-null, the screen runs in
    * confirmation mode instead of loading an ad, and onResume consumes it.
    */
   public JSONObject pendingSession;
   public long sessionExpires;
   /**
    * An elapsedRealtime bound that confirmReward compares against; a resumed saved session sets it
    * to Long.MAX_VALUE, so that session always passes the time check.
    */
   public long sessionDeadline;
   public ApiClient apiBinding;
   public boolean adRequested;
   public boolean adStarted;
   public boolean completed;
   public boolean cancelledReported;
   /**
    * When true, isVpnReady also accepts a profile that can only connect to the api address, not
    * just one that can be rewarded.
    */
   public boolean fallbackAllowed;
   public boolean sessionVerified;
   public boolean receiverRegistered;
   public TextView statusText;
   public LinearProgressIndicator progressView;
   /**
    * One worker thread, so the load and confirm tasks run one at a time in submission order;
    * onDestroy shuts it down with shutdownNow.
    */
   public final ExecutorService executor = Executors.newSingleThreadExecutor();
   public final Handler handler = new Handler(Looper.getMainLooper());
   /**
    * Posted 30 s ahead when the ad is requested and posted again when confirmation starts.
    */
   public final RewardTask timeoutTask = new RewardTask(this, 1);
   public final ServiceBroadcastReceiver expiryReceiver = new ServiceBroadcastReceiver(1, this);
   public RewardedAd rewardedAd;
   public RewardedAdLoader rewardedLoader;
   public boolean destroyed;

   /**
    * The destroyed flag is set by finishWithError before the framework reports finishing or
    * destroyed, so later callbacks stop at once.
    */
   public final boolean isAlive() {
      return !this.destroyed && !this.isFinishing() && !this.isDestroyed();
   }

   public final boolean canLoadAd() {
      return this.isAlive() && !this.adStarted && !this.adState.cancelled;
   }

   /**
    * Gravity 17 is CENTER, and the row is full width (-1) with wrapped height (-2), separated by a
    * margin given in dp.
    */
   public final void addRow(LinearLayout panel, View view, int topDp) {
      if (view instanceof TextView) {
         ((TextView)view).setGravity(17);
      }

      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
      params.topMargin = ViewFactory.dp(this, topDp);
      panel.addView(view, params);
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      // Applied before super.onCreate so the theme is already set when the activity's views are
      // created.
      ViewFactory.applyTheme(this);
      super.onCreate(savedInstanceState);
      AppSettings settings = new AppSettings(this, 25);
      this.apiBinding = new ApiClient(settings);
      String requestedConnectionId = this.getIntent().getStringExtra("connection_id");
      if (requestedConnectionId != null) {
         this.connectionId = requestedConnectionId;
      }

      // If the profile lookup fails, adUnitId stays empty and pendingSession stays null, so the
      // normal ad path is used.
      try {
         ProfileStore profiles = new ProfileStore(this, true);
         this.adUnitId = profiles.rewardedId;
         this.pendingSession = settings.completedSession(profiles, this.connectionId);
      } catch (Exception ignored) {
      }

      // A recreated activity (saved state present), a missing connection id or a VPN that isn't
      // ready ends the flow. In that case the receiver is never registered.
      if (savedInstanceState != null || this.connectionId.isEmpty() || !this.isVpnReady()) {
         this.finish();
      } else {
         Analytics.trackScreen("reward", "open");
         IntentFilter expiryFilter = new IntentFilter("app.norlanor.UPDATES");
         // RECEIVER_NOT_EXPORTED keeps outside apps from delivering to it, and receiverRegistered
         // lets onDestroy unregister only when this branch ran.
         ContextCompat.registerReceiver(this, this.expiryReceiver, expiryFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
         this.receiverRegistered = true;
         ScrollView scroll = new ScrollView(this);
         scroll.setFillViewport(true);
         ViewFactory.setContent(this, scroll);
         LinearLayout panel = new LinearLayout(this);
         panel.setOrientation(1);
         panel.setGravity(17);
         int pad = ViewFactory.dp(this, 24);
         panel.setPadding(pad, pad, pad, pad);
         scroll.addView(panel);
         this.addRow(panel, ViewFactory.label(this, this.pendingSession != null ? "Подтверждаем просмотр" : "Ещё час VPN", 28, R.color.text_primary, true), 0);
         this.addRow(panel, ViewFactory.label(this, this.pendingSession != null ? "Просмотр уже завершён. Подтверждаем продление у сервиса." : "Досмотри до конца, чтобы добавить час к текущему подключению", 16, R.color.text_secondary, false), 16);
         this.progressView = new LinearProgressIndicator(this);
         // The 5000 maximum only matters if the bar is later switched out of indeterminate mode.
         this.progressView.setMax(5000);
         this.progressView.setIndicatorColor(this.getColor(R.color.highlight));
         this.progressView.setIndeterminate(true);
         this.addRow(panel, this.progressView, 32);
         this.statusText = ViewFactory.label(this, "Готовим просмотр…", 16, R.color.text_secondary, false);
         this.addRow(panel, this.statusText, 16);
         View cancel = ViewFactory.createButton(this, "Закрыть", false);
         cancel.setOnClickListener(new ActionClickListener(4, this));
         this.addRow(panel, cancel, 32);
      }
   }

   @Override
   public final void onResume() {
      super.onResume();
      // Resuming again after confirmation started or the flow completed does nothing.
      if (this.isAlive() && !this.adStarted && !this.completed) {
         if (!this.isVpnReady()) {
            this.finish();
         } else if (this.pendingSession != null) {
            try {
               // Parsing errors finish with message 10. Nulling pendingSession keeps a later
               // resume from confirming the same session twice.
               this.sessionId = this.pendingSession.getString("session_id");
               this.sessionExpires = this.pendingSession.getLong("expires");
               this.sessionDeadline = Long.MAX_VALUE;
               this.pendingSession = null;
               this.confirmReward();
            } catch (Exception e) {
               this.finishWithError(ErrorMessages.localizedMessage(10));
            }

         } else {
            // adRequested makes the ad load start only once per activity instance.
            if (!this.adRequested) {
               this.adRequested = true;
               Analytics.reportRewardView("requested");
               this.handler.postDelayed(this.timeoutTask, 30000L);
               RewardTask loadAd = new RewardTask(this, 0);
               this.executor.execute(loadAd);
            }

         }
      }
   }

   @Override
   public final void onDestroy() {
      // cancelledReported is shared with finishWithError, so each request is reported as either
      // cancelled or failed, never both.
      if (this.adRequested && !this.cancelledReported) {
         this.cancelledReported = true;
         Analytics.reportRewardView("cancelled");
      }

      this.destroyed = true;
      // The flags are set before the cancellation calls so tasks still running see the activity as
      // cancelled.
      this.adState.cancelled = true;
      // Removes the pending timeout and every other runnable queued on this handler.
      this.handler.removeCallbacksAndMessages(null);
      if (this.apiBinding != null) {
         this.apiBinding.cancel();
      }

      this.executor.shutdownNow();
      if (this.receiverRegistered) {
         this.unregisterReceiver(this.expiryReceiver);
      }

      // The loader is cancelled and the ad's listener detached so no ad callbacks reach the
      // destroyed activity.
      if (this.rewardedLoader != null) {
         this.rewardedLoader.cancelLoading();
         this.rewardedLoader = null;
      }

      if (this.rewardedAd != null) {
         this.rewardedAd.setAdEventListener(null);
         this.rewardedAd = null;
      }

      super.onDestroy();
   }

   @Override
   public final void onPause() {
      // Leaving the screen before completion ends the flow; once completed is set, pausing keeps
      // the activity.
      if (!this.completed) {
         this.finish();
      }

      super.onPause();
   }

   public final void confirmReward() {
      if (this.isAlive() && !this.adStarted) {
         // The VPN must still be ready, a session id must exist and the deadline must not have
         // passed. Otherwise the flow finishes with message 9.
         if (this.isVpnReady() && this.sessionId != null && SystemClock.elapsedRealtime() < this.sessionDeadline) {
            try {
               this.getApplicationContext();
               SharedPreferences prefs = this.getSharedPreferences("userflow", 0);
               // The record holds the api address, binding, session id, expiry and connection id.
               // commit() writes it synchronously, so the confirmation is queued only after the
               // write succeeded. A failed write finishes with message 10 before adStarted is set.
               JSONObject saved = (new JSONObject()).put("api", this.apiBinding.apiBaseUrl).put("binding", this.apiBinding.clientId).put("session_id", this.sessionId).put("expires", this.sessionExpires).put("connection_id", this.connectionId);
               if (!prefs.edit().putString("completed_reward", saved.toString()).commit()) {
                  throw new IllegalStateException("Cannot persist completed session");
               }
            } catch (Exception e) {
               this.finishWithError(ErrorMessages.localizedMessage(10));
               return;
            }

            // From here finishWithError reports a failed claim instead of a failed view, and
            // another call to confirmReward returns at once.
            this.adStarted = true;
            Analytics.reportRewardClaim(this, "started", "yandex");
            this.progressView.setIndeterminate(true);
            this.statusText.setText("Подтверждаем доступ…");
            // Removing and re-posting restarts the 30 s window from the start of confirmation. For
            // example, if 10 s were left on the load timeout, the full 30 s now apply.
            this.handler.removeCallbacks(this.timeoutTask);
            this.handler.postDelayed(this.timeoutTask, 30000L);
            RewardTask confirmReward = new RewardTask(this, 2);
            this.executor.execute(confirmReward);
         } else {
            this.finishWithError(ErrorMessages.localizedMessage(9));
         }
      }
   }

   public final boolean isVpnReady() {
      try {
         ProfileStore profiles = new ProfileStore(this, true);
         // The service state must be running, the connection id and installation binding must
         // match the profile, and the profile must allow a reward, or a connection when
         // fallbackAllowed. VpnService.prepare must also return null, meaning VPN permission is
         // already granted. Any exception counts as not ready.
         return KlykVpnService.state.equals("running") && this.connectionId.equals(profiles.connectionId) && (profiles.canReward(this.apiBinding.apiBaseUrl) || this.fallbackAllowed && profiles.canConnect(this.apiBinding.apiBaseUrl)) && profiles.installationBinding.equals(this.apiBinding.clientId) && VpnService.prepare(this) == null;
      } catch (Exception e) {
         return false;
      }
   }

   public final void finishWithError(String message) {
      // The isAlive guard means only the first call reports and finishes; it marks the activity
      // destroyed.
      if (this.isAlive()) {
         if (this.adStarted) {
            Analytics.reportRewardClaim(this, "failed", "yandex");
         } else if (this.adRequested && !this.cancelledReported) {
            this.cancelledReported = true;
            Analytics.reportRewardView("failed");
         }

         this.destroyed = true;
         this.adState.cancelled = true;
         // Result code 0 is RESULT_CANCELED, with the message in the ad_error extra.
         this.setResult(0, (new Intent()).putExtra("ad_error", message));
         this.finish();
      }
   }

   public final void onLoadError(Exception e) {
      // After confirmation started, an HTTP 403, 404, 409 or 410 clears the saved session for
      // sessionId. Other statuses, such as 500, and non-HTTP errors keep it.
      if (this.adStarted && e instanceof HttpStatusException && Arrays.asList(403, 404, 409, 410).contains(((HttpStatusException) e).statusCode)) {
         new AppSettings(this, 25).clearSession(this.sessionId);
      }

      // HTTP errors show the exception's own message and all others show localized message 1. The
      // message is handed to ActionRunnable through runOnUiThread.
      String message = e instanceof HttpStatusException ? e.getMessage() : ErrorMessages.localizedMessage(1);
      this.runOnUiThread(new ActionRunnable(this, 26, message));
   }

}
