/*
 * Builds and runs the main VPN screen. onCreate lays out the whole view tree in code, and
 * refreshUi redraws status, remaining time, buttons and the registration panel from
 * KlykVpnService.state, ProfileStore, AppSettings and VpnStatusStore. A connect tap goes through
 * toggleConnection and, when needed, the system VPN permission prompt (request 11). It then
 * reaches startAccess or startPreparation, which run ConnectTask on a background thread tagged
 * with an id from requestCounter. checkPendingConnect later checks the config with Libbox and
 * starts KlykVpnService. isForeground gates the lifecycle: onResume re-reads state, resumes
 * deferred work and may auto-connect, and onPause cancels any preparation in flight.
 */
package app.norlanor;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.config.ConfigSerializer;
import app.core.util.Analytics;
import app.core.util.ApiClient;
import app.core.util.ConnectTask;
import app.core.util.DialogClickListener;
import app.core.util.DismissListener;
import app.core.util.ErrorMessages;
import app.core.util.MainClickListener;
import app.core.util.MainScreenAction;
import app.core.util.ProfileStore;
import app.core.util.PulseButtonView;
import app.core.util.TextChangeWatcher;
import app.core.util.ViewUtils;
import app.core.util.VpnStatusStore;
import app.net.ErrorPresenter;
import app.tasks.TaskRunnable;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import helpers.AnalyticsParams;

import io.appmetrica.analytics.impl.AnalyticsTask;
import io.nekohasekai.libbox.Libbox;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import receiver.ServiceBroadcastReceiver;
import settings.AppSettings;
import ui.ViewFactory;

public final class MainActivity extends AppCompatActivity {
    public static final int STATE_IDLE = 0;
    /**
     * Every message shown by showMessage goes into this through report; onResume, onPause and
     * onDestroy toggle its closed flag, and onDestroy empties its queue and dismisses its dialog.
     */
    public final ErrorPresenter pendingQueue = new ErrorPresenter(this);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted to mainHandler in onResume; onPause removes any pending post of it, so it is not left
     * queued while the screen is paused.
     */
    public final TaskRunnable refreshTask = new TaskRunnable(18, this);
    public final ServiceBroadcastReceiver stateReceiver = new ServiceBroadcastReceiver(3, this);
    public ProfileStore profile;
    public AppSettings settings;
    public VpnStatusStore vpnState;
    /**
     * isConnecting and isAccessPending are the two local "in progress" states that refreshUi shows
     * as connecting. autoConnectBlocked blocks autoConnectIfReady once any manual or automatic
     * action has happened. pendingPermissionStart defers startAccess until the next onResume.
     */
    public boolean isForeground, isConnecting, isAccessPending, pendingPermissionStart, autoConnectBlocked;
    public boolean isPreparing;
    /**
     * requestCounter goes up on every start and every cancel, so an id captured by an earlier
     * ConnectTask no longer equals it after a cancel or a restart. prepareDeadline is an
     * elapsedRealtime value 30 s after startPreparation.
     */
    public long requestCounter, prepareDeadline;
    public ApiClient prepareClient;
    public Thread prepareThread;
    public AlertDialog updateDialog;
    public TextView statusText, stateText, timeText, noticeText;
    public ImageView statusIcon;
    public PulseButtonView connectButton;
    public LinearLayout registrationSection, inviteSection, buttonRow, connectedRow;
    public MaterialButton addTimeButton, telegramButton, inviteButton;
    public TextView registerTitle, registerSubtitle;
    public TextInputLayout inviteLayout;
    public TextInputEditText inviteInput;
    public MaterialButton verifyButton;
    public LinearLayout rootLayout;

    @Override
    public final void onCreate(Bundle bundle) {
        settings = new AppSettings(this, 25);
        vpnState = VpnStatusStore.get(this);
        ViewFactory.applyTheme(this);
        super.onCreate(bundle);
        // Loads the profile with true first, and on any exception retries with false. If both
        // fail, the activity cannot work without a profile, so the exception is rethrown and
        // onCreate fails.
        try {
            this.profile = new ProfileStore(this, true);
        } catch (Exception ignored) {
            try {
                this.profile = new ProfileStore(this, false);
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        }
        this.rootLayout = new LinearLayout(this);
        this.rootLayout.setOrientation(1);
        ViewFactory.setContent(this, this.rootLayout);
        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setGravity(16);
        headerLayout.setPadding(dp(20), dp(12), dp(20), dp(8));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_launcher);
        logo.setImportantForAccessibility(2);
        headerLayout.addView(logo, new LinearLayout.LayoutParams(dp(48), dp(48)));
        headerLayout.addView(ViewFactory.label(this, "Klyk VPN", 24, R.color.ink, true), new LinearLayout.LayoutParams(0, -2, 1.0f));
        LinearLayout controlPill = new LinearLayout(this);
        controlPill.setPadding(dp(4), dp(2), dp(4), dp(2));
        controlPill.setBackground(ViewFactory.roundedBackground(this, R.color.surface, 1000));
        View supportButton = ViewFactory.createIconButton(this, R.drawable.ic_support, "Поддержка");
        supportButton.setOnClickListener(new MainClickListener(this, 1));
        controlPill.addView(supportButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        View settingsButton = ViewFactory.createIconButton(this, R.drawable.ic_settings, "Настройки");
        settingsButton.setOnClickListener(new MainClickListener(this, 2));
        controlPill.addView(settingsButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        headerLayout.addView(controlPill);
        this.rootLayout.addView(headerLayout, new LinearLayout.LayoutParams(-1, -2));
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        this.rootLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        LinearLayout scrollLayout = new LinearLayout(this);
        scrollLayout.setOrientation(1);
        scrollLayout.setPadding(dp(20), dp(8), dp(20), dp(24));
        scrollView.addView(scrollLayout);
        this.registrationSection = new LinearLayout(this);
        this.registrationSection.setOrientation(1);
        addWithTopMargin(scrollLayout, this.registrationSection, 28);
        LinearLayout connectPanel = new LinearLayout(this);
        connectPanel.setOrientation(1);
        connectPanel.setGravity(1);
        addWithTopMargin(this.registrationSection, connectPanel, 0);
        // The large round connect control; its MainScreenAction is separate from the
        // MainClickListener ids 0 to 5 used by the other buttons.
        this.connectButton = new PulseButtonView(this, new MainScreenAction(this, 1));
        connectPanel.addView(this.connectButton, new LinearLayout.LayoutParams(dp(188), dp(188)));
        FrameLayout frameLayout = new FrameLayout(this);
        this.statusIcon = new ImageView(this);
        this.statusIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        this.statusIcon.setImportantForAccessibility(2);
        frameLayout.addView(this.statusIcon, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout statusLabels = new LinearLayout(this);
        statusLabels.setOrientation(1);
        statusLabels.setGravity(1);
        this.statusText = ViewFactory.label(this,"", 32, R.color.ink, true);
        this.statusText.setGravity(17);
        this.statusText.setAccessibilityLiveRegion(1);
        statusLabels.addView(this.statusText);
        this.stateText = ViewFactory.label(this,"", 15, R.color.inkMuted, false);
        this.stateText.setGravity(17);
        statusLabels.addView(this.stateText);
        frameLayout.addView(statusLabels, new FrameLayout.LayoutParams(-1, -2));
        // The status area's height follows the user's font scale, so larger text still fits. For
        // example, with density 3 and fontScale 1.3, dp(135) is 405 and the height is round(526.5)
        // = 527 px.
        connectPanel.addView(frameLayout, new LinearLayout.LayoutParams(-1, Math.round(dp(135) * getResources().getConfiguration().fontScale)));
        this.connectedRow = new LinearLayout(this);
        this.connectedRow.setGravity(16);
        this.connectedRow.setPadding(dp(16), dp(4), dp(16), dp(4));
        this.connectedRow.setMinimumHeight(dp(58));
        this.connectedRow.setBackground(ViewFactory.roundedBackground(this, R.color.surface, 16));
        // At font scale 1.3 or more the row is stacked vertically (orientation 1): the time text
        // takes full width and the +1 hour button sits below it with an 8dp top margin. Otherwise
        // the row is horizontal, the text takes the spare weight, and the button follows with a
        // 12dp start gap.
        int stackVertically = getResources().getConfiguration().fontScale >= 1.3f ? 1 : 0;
        this.connectedRow.setOrientation(stackVertically);
        this.timeText = ViewFactory.label(this,"", 15, R.color.ink, false);
        // The OpenType tnum feature gives digits equal widths, so the ticking HH:MM:SS countdown
        // does not shift sideways as digits change.
        this.timeText.setFontFeatureSettings("tnum");
        this.timeText.setMaxLines(2);
        this.connectedRow.addView(timeText, stackVertically != 0 ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(0, -2, 1.0f));
        this.addTimeButton = ViewFactory.createButton(this,"+1 час", true);
        this.addTimeButton.setMinHeight(dp(48));
        this.addTimeButton.setMinWidth(dp(92));
        this.addTimeButton.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.warning)));
        this.addTimeButton.setTextColor(getColor(R.color.on_warning));
        this.addTimeButton.setOnClickListener(new MainClickListener(this, 3));
        LinearLayout.LayoutParams addTimeLayout = new LinearLayout.LayoutParams(stackVertically != 0 ? -1 : -2, -2);
        if (stackVertically != 0) {
            addTimeLayout.topMargin = dp(8);
        } else {
            addTimeLayout.leftMargin = dp(12);
        }
        this.connectedRow.addView(addTimeButton, addTimeLayout);
        connectPanel.addView(connectedRow, new LinearLayout.LayoutParams(-1, -2));
        this.noticeText = ViewFactory.label(this,"", 14, R.color.inkMuted, false);
        this.noticeText.setVisibility(8);
        addWithTopMargin(this.registrationSection, this.noticeText, 16);
        this.buttonRow = new LinearLayout(this);
        this.buttonRow.setGravity(16);
        this.telegramButton = ViewFactory.createButton(this,"Telegram", false);
        this.telegramButton.setIconResource(R.drawable.ic_telegram);
        this.telegramButton.setIconTint(ColorStateList.valueOf(getColor(R.color.ink)));
        this.telegramButton.setOnClickListener(new MainClickListener(this, 4));
        this.inviteButton = ViewFactory.createButton(this,"Пригласить", true);
        this.inviteButton.setIconResource(R.drawable.ic_invite);
        this.inviteButton.setIconTint(ColorStateList.valueOf(getColor(R.color.accentDeep)));
        this.inviteButton.setTextColor(getColor(R.color.accentDeep));
        this.inviteButton.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.accentSoft)));
        this.inviteButton.setOnClickListener(new MainClickListener(this, 5));
        for (MaterialButton materialButton : new MaterialButton[]{this.telegramButton, this.inviteButton}) {
            materialButton.setIconGravity(2);
            materialButton.setPaddingRelative(dp(16), materialButton.getPaddingTop(), dp(16), materialButton.getPaddingBottom());
            this.buttonRow.addView(materialButton, new LinearLayout.LayoutParams(0, -2, 1.0f));
        }
        // At this point buttonRow has not been measured, so its width is 0 and only the font-scale
        // rule in updateButtonLayout can choose a column. The width check can only apply after a
        // layout pass.
        updateButtonLayout();
        this.buttonRow.addOnLayoutChangeListener(new carousel.LayoutChangeDispatcher(2, this));
        addWithTopMargin(this.registrationSection, this.buttonRow, 20);
        this.inviteSection = new LinearLayout(this);
        this.inviteSection.setOrientation(1);
        // Hidden at start; updateRegistrationUi swaps it with registrationSection whenever the
        // invite flow is active.
        this.inviteSection.setVisibility(8);
        addWithTopMargin(scrollLayout, this.inviteSection, 16);
        this.registerTitle = ViewFactory.label(this,"Регистрация", 24, R.color.ink, true);
        ViewCompat.setAccessibilityHeading(this.registerTitle, true);
        addWithTopMargin(this.inviteSection, this.registerTitle, 0);
        this.registerSubtitle = ViewFactory.label(this,"", 16, R.color.inkMuted, false);
        addWithTopMargin(this.inviteSection, this.registerSubtitle, 12);
        this.inviteLayout = new TextInputLayout(this, null);
        this.inviteLayout.setHint("Код приглашения");
        ViewFactory.styleInput(this,this.inviteLayout);
        this.inviteInput = new TextInputEditText(this.inviteLayout.getContext(), null);
        this.inviteInput.setSingleLine(true);
        this.inviteInput.setTextSize(16.0f);
        this.inviteInput.setMinHeight(dp(56));
        this.inviteInput.setInputType(524289);
        this.inviteInput.setImportantForAutofill(2);
        // Refills the invite code saved under the "invite" setting, so a code typed earlier
        // survives a restart of the screen.
        this.inviteInput.setText(this.settings.getString("invite"));
        this.inviteLayout.addView(this.inviteInput);
        addWithTopMargin(this.inviteSection, this.inviteLayout, 16);
        this.verifyButton = ViewFactory.createButton(this,"Проверить снова", true);
        this.verifyButton.setOnClickListener(new MainClickListener(this, 0));
        addWithTopMargin(this.inviteSection, this.verifyButton, 12);
        this.inviteInput.addTextChangedListener(new TextChangeWatcher(this, 2));
        // Handles a deep link in the launching intent before the first refreshUi, so an invite
        // code is already in the input or forwarded when the screen first draws.
        handleIntent(getIntent());
        refreshUi();
        // The onboarding page opens on top of this screen until the "onboarded" flag is set.
        // autoConnectIfReady also checks this flag, so no auto-connect happens before onboarding.
        if (!this.settings.getBoolean("onboarded")) {
            startActivity(new Intent(this, FlowActivity.class).putExtra("page", "onboarding"));
        }
    }

    /**
     * Converts density-independent pixels to pixels and rounds to the nearest one. For example,
     * density 2.75 turns dp(48) into 132.
     */
    public final int dp(int dps) {
        return Math.round(getResources().getDisplayMetrics().density * dps);
    }

    /**
     * Adds the child at full width and wrap-content height, with only a top margin in dp; every
     * stacked block in onCreate uses this.
     */
    public final void addWithTopMargin(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.topMargin = dp(topDp);
        parent.addView(child, layoutParams);
    }

    /**
     * Handles one tap as a priority chain. A client that is too old only gets the update dialog.
     * An access request or preparation already in flight is cancelled. A running or starting
     * service is sent the STOP action. Otherwise the VPN permission is checked: a non-null prepare
     * intent means the user must approve it first (result returns as request 11), and a null one
     * means it is already granted and access starts at once. Every branch except the first and the
     * last sets autoConnectBlocked.
     */
    public final void toggleConnection() {
        if (this.profile.isClientTooOld()) {
            showUpdateDialogIfNeeded();
        } else if (this.isAccessPending) {
            cancelPreparation();
            this.autoConnectBlocked = true;
            refreshUi();
        } else if (this.isConnecting) {
            this.isConnecting = false;
            cancelPreparation();
            this.autoConnectBlocked = true;
            refreshUi();
        } else if (KlykVpnService.state.equals("running") || KlykVpnService.state.equals("starting")) {
            this.autoConnectBlocked = true;
            startService(new Intent(this, KlykVpnService.class).setAction("app.norlanor.STOP"));
        } else {
            Intent prepareIntent = VpnService.prepare(this);
            if (prepareIntent != null) {
                startActivityForResult(prepareIntent, 11);
            } else {
                startAccess();
            }
        }
    }

    /**
     * Begins the access step: it marks the request pending, takes a fresh id and starts
     * ConnectTask mode 1 on the "klyk-access" thread with its own ApiClient. Both the client and
     * the thread are kept so cancelPreparation can stop them.
     */
    public final void startAccess() {
        this.isAccessPending = true;
        long requestId = this.requestCounter + 1;
        this.requestCounter = requestId;
        ApiClient apiClient = new ApiClient(this.settings);
        this.prepareClient = apiClient;
        // The detail returned here is ignored, unlike in refreshUi where it is shown as a message.
        KlykVpnService.consumeStateDetail();
        // Runs before the thread starts so the screen already shows "Подключение…" while the
        // request is running.
        refreshUi();
        Thread thread = new Thread(new ConnectTask(this, apiClient, requestId, 1), "klyk-access");
        this.prepareThread = thread;
        thread.start();
    }

    /**
     * Bumping requestCounter makes any id held by an in-flight ConnectTask stale even if the
     * thread ignores the interrupt. isConnecting is left as it is, so callers that want it cleared
     * do that themselves. It is safe to call with nothing running: both references are
     * null-checked.
     */
    public final void cancelPreparation() {
        this.requestCounter++;
        this.isAccessPending = false;
        this.isPreparing = false;
        ApiClient apiClient = this.prepareClient;
        if (apiClient != null) {
            apiClient.cancel();
        }
        Thread thread = this.prepareThread;
        if (thread != null) {
            thread.interrupt();
        }
        this.prepareClient = null;
        this.prepareThread = null;
    }

    /**
     * Begins the preparation step, which has a 30 s limit. It sets isConnecting and isPreparing,
     * records prepareDeadline and starts ConnectTask mode 0 on the "klyk-prepare" thread.
     * checkPendingConnect enforces the deadline, and once isPreparing is false it finishes the
     * connection.
     */
    public final void startPreparation() {
        if (this.profile.isClientTooOld()) {
            showUpdateDialogIfNeeded();
        } else {
            this.isConnecting = true;
            this.isPreparing = true;
            this.prepareDeadline = SystemClock.elapsedRealtime() + 30000;
            long requestId = this.requestCounter + 1;
            this.requestCounter = requestId;
            ApiClient apiClient = new ApiClient(this.settings);
            this.prepareClient = apiClient;
            refreshUi();
            Thread thread = new Thread(new ConnectTask(this, apiClient, requestId, 0), "klyk-prepare");
            this.prepareThread = thread;
            thread.start();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 14 returns from another screen that may have changed the profile, so the profile
        // and UI are reloaded. Any "ad_error" extra is shown as a message.
        if (requestCode == 14) {
            refreshProfile();
            refreshUi();
            if (data != null && data.hasExtra("ad_error")) {
                showMessage(data.getStringExtra("ad_error"));
            }
        }
        // Request 11 is the system VPN consent. On RESULT_OK (-1), access starts at once if the
        // screen is in front. Otherwise it is deferred with pendingPermissionStart, and the next
        // onResume runs it. A refusal is logged with reason "permission" and shown as message 6.
        if (requestCode == 11) {
            if (resultCode == -1) {
                if (this.isForeground) {
                    startAccess();
                } else {
                    this.pendingPermissionStart = true;
                }
            } else {
                Analytics.track("connection_preparation", Map.of("phase", "failed", "reason", "permission"));
                showMessage(ErrorMessages.localizedMessage(6));
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request 12, preparation starts whatever the grant results are; only the request code
        // is checked.
        if (requestCode == 12) {
            Context applicationContext = getApplicationContext();
            Analytics.executor.execute(new AnalyticsTask(applicationContext));
            startPreparation();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        isForeground = true;
        // Set true while the screen is in front and false again in onPause and onDestroy;
        // showErrorDialog runs right after, while the screen is in the foreground.
        pendingQueue.closed = true;
        pendingQueue.showErrorDialog();
        Analytics.trackScreen("home", "back");
        getApplicationContext();
        SharedPreferences userFlow = getSharedPreferences("userflow", 0);
        // Reports the smart mode flag and the size of the "excluded" set from the "userflow"
        // preferences; a missing set counts as 0.
        Analytics.track("smart_mode_state", Map.of("available", Boolean.TRUE, "enabled", userFlow.getBoolean("smart", false), "excluded_count", userFlow.getStringSet("excluded", Collections.emptySet()).size()));
        IntentFilter filter = new IntentFilter("app.norlanor.STATE");
        filter.addAction("app.norlanor.UPDATES");
        ContextCompat.registerReceiver(this, this.stateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        refreshProfile();
        VpnStatusStore statusStore = VpnStatusStore.get(this);
        // Locks on the shared store so setting active and calling refresh happen together with
        // respect to other code that locks on it, such as the pendingMessage swap in
        // updateRegistrationUi.
        synchronized (statusStore) {
            statusStore.active = true;
            statusStore.refresh();
        }
        refreshUi();
        mainHandler.post(refreshTask);
        connectButton.visible = true;
        connectButton.invalidate();
        // Runs before the auto-connect check, so a preparation that passed its deadline, or
        // finished while the screen was away, is settled first.
        checkPendingConnect();

        // A VPN consent granted while the screen was in the background starts access here. The
        // method then returns, so auto-connect cannot start a second attempt on the same resume.
        if (pendingPermissionStart) {
            pendingPermissionStart = false;
            startAccess();
            return;
        }
        autoConnectIfReady();
    }

    /**
     * Starts a connection without a tap only when all of these hold: registration is clear (code
     * 0, not busy), nothing local is in flight, autoConnectBlocked is false, the profile can
     * connect to the saved API, onboarding is done, "auto" is on, the service is "stopped", and
     * VPN consent is already granted. The consent check matters because toggleConnection would
     * otherwise open the system prompt by itself.
     */
    public final void autoConnectIfReady() {
        if (vpnState.code != 0) return;
        if (vpnState.busy) return;
        if (isAccessPending || isConnecting || autoConnectBlocked) return;
        if (!profile.canConnect(settings.getString("api"))) return;
        if (!settings.getBoolean("onboarded")) return;
        if (!settings.getBoolean("auto")) return;
        if (!KlykVpnService.state.equals("stopped")) return;
        if (VpnService.prepare(this) != null) return;
        // Set before toggleConnection, so a later call in the same instance returns early unless
        // something clears the flag. The origin is tagged "auto" under the Analytics class lock.
        autoConnectBlocked = true;
        synchronized (Analytics.class) {
            Analytics.currentOrigin = "auto";
        }
        toggleConnection();
    }

    /**
     * Called from onResume. The deadline branch only fires while the screen is in front, so a
     * timeout is reported to the user rather than passing silently. If access exists but
     * canConnect or the consent check fails, isConnecting stays true and the 30 s deadline later
     * cancels it with message 5.
     */
    public final void checkPendingConnect() {
        if (profile.isClientTooOld()) {
            isConnecting = false;
        } else if (isConnecting && isForeground && SystemClock.elapsedRealtime() >= prepareDeadline) {
            isConnecting = false;
            cancelPreparation();
            showMessage(ErrorMessages.localizedMessage(5));
            refreshUi();
        } else if (isConnecting && !isPreparing && isForeground) {
            // Any of these three profile flags lets the connection go ahead. A profile with none
            // of them ends the attempt with message 12.
            if (profile.access || profile.accessPending || profile.hourPending) {
                if (profile.canConnect(settings.getString("api"))) {
                    if (VpnService.prepare(this) == null) {
                        isConnecting = false;
                        try {
                            // The profile is re-read from storage, since ConnectTask may have
                            // updated it. The fresh copy must pass canConnect again, and its
                            // single-server config and rules must pass Libbox.checkConfig before
                            // the service starts. Any failure is logged with reason
                            // "configuration" and shown as message 5, and the service is never
                            // started.
                            ProfileStore newProfile = new ProfileStore(this, true);
                            profile = newProfile;
                            if (!newProfile.canConnect(settings.getString("api"))) {
                                throw new IllegalStateException("VPN profile unavailable");
                            }
                            ViewUtils.setupLibbox(this);
                            Libbox.checkConfig(ConfigSerializer.serialize(newProfile.singleServer(), newProfile.rules).toString());
                        } catch (Exception exception) {
                            Analytics.track("connection_preparation",
                                    Map.of("phase", "failed", "reason", "configuration"));
                            showMessage(ErrorMessages.localizedMessage(5));
                            return;
                        }
                        KlykVpnService.consumeStateDetail();
                        // isConnecting was already cleared above, so from here on the connecting
                        // state shown comes from KlykVpnService.state ("starting" or "running").
                        ContextCompat.startForegroundService(this, new Intent(this, KlykVpnService.class));
                    }
                }
            } else {
                isConnecting = false;
                showMessage(ErrorMessages.localizedMessage(12));
                refreshUi();
            }
        }
    }

    @Override
    public final void onPause() {
        this.isForeground = false;
        this.pendingQueue.closed = false;
        this.connectButton.visible = false;
        this.connectButton.invalidate();
        // An attempt cut short by leaving the screen counts as a user action, so the next onResume
        // does not auto-connect again.
        if (this.isConnecting || this.isAccessPending) {
            this.autoConnectBlocked = true;
        }
        // Work in progress never continues in the background: preparation is cancelled and
        // isConnecting cleared on every pause, and the user must tap again after returning.
        cancelPreparation();
        this.isConnecting = false;
        this.mainHandler.removeCallbacks(this.refreshTask);
        unregisterReceiver(this.stateReceiver);
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Empties the message queue and dismisses its dialog and the update dialog, so no dialog
        // shown during the screen's life is kept after it is destroyed.
        this.pendingQueue.closed = false;
        ((ArrayDeque) this.pendingQueue.pending).clear();
        AlertDialog errorDialog = (AlertDialog) this.pendingQueue.lastError;
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        if (this.updateDialog != null) {
            this.updateDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new link, and handleIntent clears its data after
        // use.
        setIntent(intent);
        handleIntent(intent);
        refreshUi();
    }

    public final void handleIntent(Intent intent) {
        String inviteCode = base.InviteLinks.inviteCode(intent.getData());
        if (!inviteCode.isEmpty()) {
            intent.setData(null);
            if (this.profile.isApiBase(this.settings.getString("api")) && this.vpnState.code == 0) {
                startActivity(new Intent(this, FlowActivity.class)
                        .setData(Uri.parse("klyk://invite?code=" + Uri.encode(inviteCode))));
                return;
            }
            Analytics.track("referral_link_opened", java.util.Map.of("source", "invite"));
            this.inviteInput.setText(inviteCode);
            this.vpnState.setInviteCode(inviteCode);
        }
    }

    /**
     * Keeps the previous profile when loading fails, unlike onCreate, which has a fallback and can
     * fail hard.
     */
    public final void refreshProfile() {
        try {
            this.profile = new ProfileStore(this, true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Redraws the whole screen from current state and is safe to call repeatedly. Update dialog
     * and registration panel first, then the connect control, time row, notice and Telegram
     * button. Any pending service state detail is shown as a message only while the screen is in
     * front.
     */
    public final void refreshUi() {
        showUpdateDialogIfNeeded();
        updateRegistrationUi();
        boolean isRunning = KlykVpnService.state.equals("running");
        boolean isStarting = KlykVpnService.state.equals("starting");
        // The service being "starting" or either local flag all show as connecting. The connect
        // control uses this value as its cancel state.
        boolean showsConnecting = isStarting
                || this.isConnecting || this.isAccessPending;
        String connectText = isRunning ? "Подключено"
                : (showsConnecting ? "Подключение…" : "Отключено");
        this.statusText.setText(connectText);
        this.stateText.setText(isRunning ? "Защищённое соединение"
                : (showsConnecting ? "Подключаемся…" : "Нажмите, чтобы подключиться"));
        this.statusIcon.setImageResource(isRunning ? R.drawable.ic_status_full : R.drawable.ic_status_empty);
        String apiBase = this.settings.getString("api");
        // While connected this is the remaining access time; otherwise it is the wait until the
        // next reward. Both use the saved API base.
        long durationMs = isRunning ? this.profile.accessRemainingMillis(apiBase) : this.profile.rewardWaitMillis(apiBase);
        // Rounds milliseconds up to whole seconds, so 1 ms shows as 1 s and 0 shows as waiting.
        // For example, 3,661,000 ms becomes 3661 s, formatted as 01:01:01.
        long durationSeconds = (durationMs + 999) / 1000;
        // The time is trusted only for the saved API base and when the profile clock accepts the
        // current boot_count (-1 if the setting is missing) and elapsedRealtime.
        boolean timeKnown = this.profile.isApiBase(this.settings.getString("api")) && this.profile.clock.isValidAt(
                Settings.Global.getInt(getContentResolver(), "boot_count", -1), SystemClock.elapsedRealtime());
        String timeLabel;
        // A pending hour reward shows its length instead of a countdown: 10800 s reads "3 часа",
        // and any other value is shown in whole minutes, for example 1800 gives "30 мин".
        if (this.profile.hourPending) {
            int rewardSeconds = this.profile.hourPending ? this.profile.pendingRewardSeconds : this.profile.rewardDurationSeconds;
            timeLabel = AnalyticsParams.concat(new StringBuilder(),
                    rewardSeconds == 10800 ? "3 часа" : rewardSeconds / 60 + " мин", " после подключения");
        } else {
            // When stopped, or when the time is trusted, this shows the countdown, or "Ожидаем
            // доступ" at 0 s. While running or starting with an untrusted clock, it shows a
            // "checking" label.
            timeLabel = !isRunning && !isStarting || timeKnown ? (durationSeconds > 0 ? "Осталось "
                    + String.format(Locale.ROOT, "%02d:%02d:%02d", durationSeconds / 3600, durationSeconds / 60 % 60, durationSeconds % 60) : "Ожидаем доступ") : "Уточняем остаток времени";
        }
        this.timeText.setText(timeLabel);
        String buttonText = showsConnecting ? "Отменить" : (isRunning ? "Отключить" : "Включить");
        PulseButtonView button = this.connectButton;
        button.selected = isRunning;
        button.spinning = showsConnecting && !isRunning;
        int warningColor = button.getContext().getColor(R.color.warning);
        MaterialButton innerButton = button.button;
        innerButton.setText("");
        innerButton.setContentDescription(buttonText + ". " + connectText);
        // The control's visible label is blank; its content description carries the action and the
        // status for screen readers, and a stroke colour shows the state.
        innerButton.setBackgroundTintList(ColorStateList.valueOf(button.getContext().getColor(isRunning ? R.color.tile_background : R.color.surface)));
        innerButton.setStrokeWidth(ViewFactory.dp(button.getContext(), 6));
        innerButton.setStrokeColor(ColorStateList.valueOf(!isRunning ? button.getContext().getColor(R.color.inkMuted) : warningColor));
        int foreground = button.getContext().getColor(R.color.ink);
        innerButton.setTextColor(foreground);
        innerButton.setIconTint(ColorStateList.valueOf(foreground));
        button.invalidate();
        this.connectedRow.setVisibility(isRunning ? 0 : 8);
        // The +1 hour button appears only while connected and while the profile allows a reward
        // for the saved API base.
        this.addTimeButton.setVisibility(isRunning && this.profile.canReward(apiBase) ? 0 : 8);
        String notice = this.settings.getString("notice");
        this.noticeText.setText(notice);
        this.noticeText.setVisibility(notice.isEmpty() ? 8 : 0);
        // Telegram is shown only for an https URL. updateButtonLayout runs only when the
        // visibility actually changes, since the row's layout depends on whether the button is
        // there.
        int telegramVisibility = this.settings.getString("telegram_url").startsWith("https://") ? 0 : 8;
        if (this.telegramButton.getVisibility() != telegramVisibility) {
            this.telegramButton.setVisibility(telegramVisibility);
            this.updateButtonLayout();
        }
        if (this.isForeground) {
            this.showMessage(KlykVpnService.consumeStateDetail());
        }
    }

    /**
     * Shows the invite panel in place of the connect panel while registration is not clear: a
     * non-zero code, a check in progress, or an unshown pending message. Code 403 is the paused
     * case; the invite field is hidden then.
     */
    public final void updateRegistrationUi() {
        int code = this.vpnState.code;
        boolean busy = this.vpnState.busy;
        boolean paused = code == 403;
        boolean inviteFlow = code != 0 || busy || !this.vpnState.pendingMessage.isEmpty();
        this.registrationSection.setVisibility(inviteFlow ? 8 : 0);
        this.inviteSection.setVisibility(inviteFlow ? 0 : 8);
        // The keyboard is closed and focus cleared when the panel hides, so the keyboard does not
        // stay open over the connect screen.
        if (!inviteFlow) {
            if (this.inviteInput.hasFocus()) {
                ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(
                        this.inviteInput.getWindowToken(), 0);
                this.inviteInput.clearFocus();
            }
            return;
        }
        this.registerTitle.setText(paused ? "Регистрация на паузе" : "Регистрация");
        this.registerSubtitle.setText(paused ? "Попробуйте зарегистрироваться позже." : "Введите код, который вам прислал пользователь Klyk VPN.");
        this.inviteLayout.setVisibility(paused ? 8 : 0);
        this.inviteInput.setEnabled(!busy);
        // The pending message is read and cleared in one locked step, so each message is shown
        // once. In the background it stays queued, and the panel stays open for it.
        if (this.isForeground) {
            VpnStatusStore statusStore = this.vpnState;
            String pendingMessage;
            synchronized (statusStore) {
                pendingMessage = statusStore.pendingMessage;
                statusStore.pendingMessage = "";
            }
            this.showMessage(pendingMessage);
        }
        // The button label follows state: "checking" while busy, "register" when not paused and
        // the trimmed input is non-empty, otherwise "check again".
        this.verifyButton.setText(busy ? "Проверяем…" : (!paused && !this.inviteInput.getText().toString().trim().isEmpty() ? "Зарегистрироваться" : "Проверить снова"));
        this.verifyButton.setEnabled(!busy);
    }

    /**
     * Chooses a row or a column for the Telegram and invite buttons. A column is used at font
     * scale 1.3 or more, or when both buttons are shown, the row has been measured, and its width
     * is less than twice the wider button's text width plus a 12dp gap. For example, with widths
     * 150 and 170 px and a 36 px gap, a row needs 376 px, so 300 px gives a column. In a row the
     * gap is the invite button's start margin; in a column it is its top margin.
     */
    public final void updateButtonLayout() {
        boolean telegramShown = this.telegramButton.getVisibility() == 0;
        int spacing = telegramShown ? this.dp(12) : 0;
        boolean singleColumnLayout = this.getResources().getConfiguration().fontScale >= 1.3f || telegramShown && this.buttonRow.getWidth() > 0 && this.buttonRow.getWidth() < 2 * Math.max(this.titleWidth(this.telegramButton), this.titleWidth(this.inviteButton)) + spacing;
        int startMargin = !singleColumnLayout ? spacing : 0;
        int topMargin = singleColumnLayout ? spacing : 0;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)this.inviteButton.getLayoutParams();
        // Layout params are replaced only when the orientation or a margin actually differs. This
        // method also runs after layout changes, and skipping the no-change case avoids a needless
        // new layout pass.
        if (this.buttonRow.getOrientation() != (singleColumnLayout ? 1 : 0) || layoutParams.getMarginStart() != startMargin || layoutParams.topMargin != topMargin) {
            this.buttonRow.setOrientation(singleColumnLayout ? 1 : 0);
            int width = singleColumnLayout ? -1 : 0;
            float weight = singleColumnLayout ? 0.0f : 1.0f;
            this.telegramButton.setLayoutParams(new LinearLayout.LayoutParams(width, -2, weight));
            LinearLayout.LayoutParams inviteParams = new LinearLayout.LayoutParams(width, -2, weight);
            inviteParams.setMarginStart(startMargin);
            inviteParams.topMargin = topMargin;
            this.inviteButton.setLayoutParams(inviteParams);
        }
    }

    /**
     * The width the button needs for its label on one line: the measured text rounded up, plus the
     * start and end compound padding (padding, icon and icon gap).
     */
    private int titleWidth(MaterialButton materialButton) {
        return (int)Math.ceil(materialButton.getPaint().measureText(materialButton.getText().toString())) + materialButton.getCompoundPaddingStart() + materialButton.getCompoundPaddingEnd();
    }

    public final void showMessage(String message) {
        this.pendingQueue.report(message);
    }

    /**
     * Runs only in the foreground and while the activity is not finishing. When the client is no
     * longer too old, an open update dialog is closed. When it is too old and neither the update
     * dialog nor the message dialog is showing, any preparation is cancelled and the update dialog
     * is built and shown. The download button has its own listener and dismissal goes through
     * DismissListener.
     */
    public final void showUpdateDialogIfNeeded() {
        if (this.isForeground && !this.isFinishing()) {
            boolean tooOld = this.profile.isClientTooOld();
            Dialog errorDialog = (AlertDialog) this.pendingQueue.lastError;
            if (!tooOld && this.updateDialog != null) {
                this.updateDialog.dismiss();
                this.updateDialog = null;
            } else if (tooOld && (errorDialog == null || !errorDialog.isShowing()) && (this.updateDialog == null || !this.updateDialog.isShowing())) {
                this.cancelPreparation();
                this.isConnecting = false;

                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
                dialogBuilder.setTitle("Обнови Klyk VPN");
                dialogBuilder.setMessage("Эта версия больше не поддерживается. Скачай новую версию, чтобы продолжить.");
                DialogClickListener downloadListener = new DialogClickListener(1, this);
                dialogBuilder.setPositiveButton("Скачать обновление", downloadListener);
                dialogBuilder.setCancelable(false);
                this.updateDialog = dialogBuilder.create();
                this.updateDialog.setOnDismissListener(new DismissListener(1, this));
                this.updateDialog.show();
            }
        }
    }

}
