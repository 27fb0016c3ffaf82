/*
 * FlowActivity builds one of five screens entirely in code: settings (the default), support,
 * referral, onboarding or smart mode. handleIntent picks the screen from the "page" extra, or
 * forces referral when the intent data carries an invite code, and buildPage constructs it. Every
 * screen starts with setupPage, which resets per-page state and creates a fresh contentLayout that
 * the add and create helpers append to. Network work goes through startRequest on the
 * single-thread executor, disabling registered buttons until finishRequest, while cancelPending
 * bumps requestId and cancels in-flight work. Errors go through queue, which onResume and onPause
 * open and close.
 */
package app.norlanor;

import androidx.core.view.ViewCompat;

import calls.ActivityApiCall;

import settings.AppSettings;

import ui.ViewFactory;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.emoji2.text.FlowPageAction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import base.InviteLinks;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;

import app.net.ErrorPresenter;

import io.appmetrica.analytics.impl.AnalyticsTask;
import io.appmetrica.analytics.impl.NextOrStopTask;
import io.appmetrica.analytics.impl.ReferralInfoCall;
import io.appmetrica.analytics.impl.SendButtonRefresh;

import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import tasks.ActionRunnable;
import app.core.util.SubmitClickListener;
import app.core.util.TextChangeWatcher;
import app.core.util.ApiCall;
import app.core.util.ApiClient;
import app.core.util.ErrorMessages;
import app.core.util.MenuAction;
import app.core.util.CheckChangeListener;
import app.core.util.ReferralInfoConsumer;
import app.core.util.GuardedRunnableClickListener;
import app.core.util.ActivityClickListener;
import app.core.util.BackgroundTaskRunnable;
import app.core.util.LauncherAppsLoader;
import app.core.util.Analytics;
import app.core.util.ExcludedAppsAdapter;
import app.core.util.AppHelpers;
import listeners.ActionClickListener;
import com.google.android.material.materialswitch.MaterialSwitch;

public final class FlowActivity extends AppCompatActivity {
    /**
     * Slide index treated as the intro slide; slide 0 is shown as step "1 из 2", any other slide
     * as the second step.
     */
    public static final int DEFAULT_SLIDE = 0;
    /**
     * Error presenter for this activity; onResume and onPause toggle its closed flag, and
     * onDestroy clears its pending deque and dismisses its lastError dialog.
     */
    public final ErrorPresenter queue = new ErrorPresenter(this);
    /**
     * One worker thread, so requests from startRequest and the smart page's app loading run one at
     * a time in submission order; onDestroy shuts it down with shutdownNow.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Buttons disabled while a request runs and re-enabled by finishRequest; setupPage clears it,
     * so it holds only the current page's buttons. The loops cast each element to MaterialButton,
     * so only MaterialButtons may be added.
     */
    public final ArrayList buttons = new ArrayList<>();
    /**
     * Current page key; handleIntent replaces a null extra with "referral", and buildPage shows
     * the settings page for any key it does not list.
     */
    public String page;
    public AppSettings settings;
    /**
     * Onboarding slide index, saved in onSaveInstanceState and restored in onCreate, so recreation
     * keeps the same slide.
     */
    public int slide;
    /**
     * Counter bumped by each startRequest and each cancelPending; volatile so a write on one
     * thread is visible to reads on another, such as the executor's.
     */
    public volatile long requestId;
    /**
     * Client and future of the running request, kept only so cancelPending can cancel them; both
     * are null when idle.
     */
    public ApiClient activeRequest;
    public Future pendingRequest;
    /**
     * True from startRequest until finishRequest; while set, further startRequest calls are
     * dropped.
     */
    public boolean busy;
    /**
     * Makes the first onResume report "open" and every later one report "back".
     */
    public boolean resumedOnce;
    public LinearLayout contentLayout, copyLinkLayout;
    public TextView statusView, notificationsStatus, codeView, yourCodeLabel, referralStatus,
        friendCodeLabel, invitedCountView, connectedCountView;
    public LinearLayout inviteContainer;
    /**
     * Page-specific runnable, run once when the page is built and again after every finished
     * request; setupPage resets it to null.
     */
    public Runnable refreshAction;

    @Override
    public final void onCreate(Bundle bundle) {
        // The theme is applied before super.onCreate so it is in place when the window is set up.
        ViewFactory.applyTheme(this);
        super.onCreate(bundle);
        // settings must exist before handleIntent, which reads and writes it.
        settings = new AppSettings(this, 25);
        // bundle is null on a fresh launch; after recreation the saved slide is restored before
        // the page is built.
        if (bundle != null) {
            slide = bundle.getInt("slide");
        }
        handleIntent(getIntent());
    }

    public final void openUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            if (!"https".equals(uri.getScheme())) throw new IllegalArgumentException();
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception unused) {
            showError(ErrorMessages.localizedMessage(20));
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Cancels the old page's request first; a busy request is finished and its buttons
        // re-enabled before the page is rebuilt.
        cancelPending();
        // Stores the new intent so later getIntent calls return it instead of the launching one.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // closed is true only between onResume and onPause. showErrorDialog is called right after, so
        // errors queued while paused can be shown now.
        queue.closed = true;
        queue.showErrorDialog();
        // notificationsStatus is non-null only on the settings page, because setupPage resets it,
        // so the row text is set again only on that page.
        if (notificationsStatus != null) {
            AppHelpers.isUuid("00000000-0000-0000-0000-000000000000");
            notificationsStatus.setText("Пока недоступны");
        }
        // Keys outside these four are reported as "settings", matching the default branch of
        // buildPage.
        String screen = Arrays.asList("onboarding", "smart", "support", "referral").contains(page)
            ? page
            : "settings";
        Analytics.trackScreen(screen, resumedOnce ? "back" : "open");
        resumedOnce = true;
    }

    @Override
    public final void onPause() {
        // Set to false before pausing; it stays false until the next onResume sets it true again.
        queue.closed = false;
        super.onPause();
    }

    public final void handleIntent(Intent intent) {
        // A missing extra falls back to the referral page.
        page = intent.getStringExtra("page");
        if (page == null) page = "referral";
        String invite = InviteLinks.inviteCode(intent.getData());
        // An empty code means the data carried no invite. Otherwise the link overrides the page
        // extra, and the code is stored under "invite", where the referral page reads it to
        // prefill its field and send its request.
        if (!invite.isEmpty()) {
            page = "referral";
            settings.putString("invite", invite);
            // single-entry event attributes; a repeated key is rejected
            Map.Entry[] entries = {new AbstractMap.SimpleEntry<>("source", "invite")};
            HashMap map = new HashMap<>(1);
            Map.Entry entry = entries[0];
            Object key = entry.getKey();
            // putEntry returning a non-null value is treated as a repeated key and raises an
            // exception instead of tracking the event.
            if (ErrorMessages.putEntry(key, entry, map, key) != null) {
                throw new IllegalArgumentException(ErrorMessages.prefixed(key, "duplicate key: "));
            }
            Analytics.track("referral_link_opened", Collections.unmodifiableMap(map));
        }
        buildPage();
    }

    public final void buildPage() {
        // page is never null here because handleIntent substitutes a default; a switch on a null
        // String would throw NullPointerException.
        switch (page) {
            case "support":
                LinearLayout supportContent = new LinearLayout(this);
                supportContent.setOrientation(LinearLayout.VERTICAL);
                supportContent.setPadding(dp(20), dp(8), dp(20), dp(8));
                // Passing supportContent as the bottom area pins the send button below the scroll
                // area; setupPage also switches the window to resize for the keyboard so the
                // button stays visible.
                setupPage("Поддержка", supportContent);
                LinearLayout supportHero = new LinearLayout(this);
                supportHero.setGravity(Gravity.CENTER);
                supportHero.setPadding(0, dp(24), 0, dp(24));
                ImageView logo = new ImageView(this);
                logo.setImageResource(R.drawable.ic_launcher);
                logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                supportHero.addView(logo, new LinearLayout.LayoutParams(dp(82), dp(82)));
                supportHero.addView(ViewFactory.label(this, "Klyk", 32, R.color.klyk_text, true));
                addToContent(supportHero);
                // A non-empty "support_text" setting replaces the built-in prompt.
                addToContent(ViewFactory.label(this, settings.getString("support_text").isEmpty()
                    ? "Опишите проблему. Не отправляйте ключи VPN. Контакт для ответа необязателен."
                    : settings.getString("support_text"), 16, R.color.klyk_text, false));
                addText(13, "С обращением отправятся сведения об устройстве, сети, операторе, батарее и доступе, а также журнал VPN, синхронизации и запросов приложения за последний час.");
                TextInputEditText message = addTextField("Сообщение", "", true),
                    contact = addTextField("Email или Telegram для ответа", "", false);
                message.setMinHeight(dp(111));
                MaterialButton sendButton = ViewFactory.createButton(this, "Отправить обращение", true);
                // The send button is registered so requests disable it, and it is added to the
                // pinned bottom area rather than to the scrolling content.
                buttons.add(sendButton);
                supportContent.addView(sendButton, new LinearLayout.LayoutParams(-1, -2));
                sendButton.setOnClickListener(new SubmitClickListener(this, message, contact));
                ImageView supportIllustration = new ImageView(this);
                supportIllustration.setImageResource(R.drawable.ill_explain_captable);
                supportIllustration.setAdjustViewBounds(true);
                supportIllustration.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                addToContent(supportIllustration);
                refreshAction = new SendButtonRefresh(this, message, contact, sendButton, 4);
                // A single watcher instance is shared by both fields.
                TextChangeWatcher watcher = new TextChangeWatcher(this, 0);
                message.addTextChangedListener(watcher);
                contact.addTextChangedListener(watcher);
                // Run once immediately so the send button's initial state is applied before
                // anything is typed.
                refreshAction.run();
                break;
            case "referral":
                setupPage("Приглашения", null);
                yourCodeLabel = addText(13, "Твой код");
                LinearLayout codeCard = createCard("");
                codeView = ViewFactory.label(this, "—", 17, R.color.klyk_text, false);
                codeView.setPadding(dp(16), dp(16), dp(16), dp(16));
                codeView.setTextIsSelectable(true);
                codeCard.addView(codeView);
                addActionRow(codeCard, "Поделиться", R.drawable.ic_share, new MenuAction(this, 4));
                copyLinkLayout = createCard("");
                addActionRow(copyLinkLayout, "Скопировать ссылку", 0, new MenuAction(this, 5));
                referralStatus = addText(14, "");
                referralStatus.setVisibility(View.GONE);
                LinearLayout stats = createCard("");
                invitedCountView = addInfoRow(stats, "Приглашено", "—", null);
                connectedCountView = addInfoRow(stats, "Подключились", "—", null);
                TextView reward = ViewFactory.label(this, "Награды за приглашения пока не включены.", 13, R.color.klyk_accent, false);
                reward.setPadding(dp(16), dp(12), dp(16), dp(16));
                stats.addView(reward);
                friendCodeLabel = addText(13, "Код друга");
                // Child count taken before the invite field and its button are added, so the loop
                // below knows which children to move into the card.
                int inviteStart = contentLayout.getChildCount();
                var friendCode = addTextField("Код приглашения", settings.getString("invite"), false);
                var applyCode = addButton("Применить код", new ActionRunnable(this, 27, friendCode));
                // Created after applyCode and friendCode exist, because it receives both; it is
                // run once below to set their initial state.
                refreshAction = new FlowPageAction(this, applyCode, friendCode, 9);
                friendCode.addTextChangedListener(new TextChangeWatcher(this, 1));
                refreshAction.run();
                // move the invite field and its button into a card of their own
                LinearLayout inviteCard = new LinearLayout(this);
                inviteCard.setOrientation(LinearLayout.VERTICAL);
                // Always removes the child at inviteStart, so later children shift down. For
                // example, with inviteStart 8, the field layout at 8 moves first, then the button,
                // which has shifted to 8, follows, and the loop stops when the count is back to 8.
                // Order is kept, and each view keeps the LayoutParams set by addToContent,
                // including the 16dp top margin.
                while (contentLayout.getChildCount() > inviteStart) {
                    View inviteField = contentLayout.getChildAt(inviteStart);
                    contentLayout.removeViewAt(inviteStart);
                    inviteCard.addView(inviteField);
                }
                inviteCard.setBackground(ViewFactory.roundedBackground(this, R.color.klyk_surface, 16));
                inviteCard.setPadding(dp(16), 0, dp(16), dp(8));
                ((com.google.android.material.textfield.TextInputLayout) friendCode.getParent().getParent()).setBoxBackgroundMode(com.google.android.material.textfield.TextInputLayout.BOX_BACKGROUND_NONE);
                friendCode.setBackground(null);
                applyCode.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.klyk_surface)));
                // The first state set matches a disabled button and uses the accent color; the
                // empty set matches every other state and uses highlight. The first matching entry
                // wins, so the order matters.
                applyCode.setTextColor(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]}, new int[]{getColor(R.color.klyk_accent), getColor(R.color.highlight)}));
                contentLayout.addView(inviteCard);
                inviteContainer = inviteCard;
                // A stored invite is trimmed and upper-cased with Locale.ROOT so the result does
                // not depend on the device locale; for example, " ab12 " becomes "AB12". Without
                // an invite, only the referral info call is made. Either way it goes through
                // startRequest and disables the page's buttons while in flight.
                if (!settings.getString("invite").isEmpty()) {
                    startRequest(new ActivityApiCall(this, 5, settings.getString("invite").trim().toUpperCase(Locale.ROOT)),
                        new AnalyticsTask(4), new ReferralInfoConsumer(this, 1));
                } else startRequest(new ReferralInfoCall(11), null, new ReferralInfoConsumer(this, 0));
                break;
            case "onboarding":
                // Step numbers are 1-based, so slide 0 is reported as step 1.
                Integer stepNumber = slide + 1;
                Map.Entry[] stepEntries = {new AbstractMap.SimpleEntry<>("step", stepNumber)};
                HashMap stepMap = new HashMap<>(1);
                Map.Entry stepEntry = stepEntries[0];
                Object stepKey = stepEntry.getKey();
                if (ErrorMessages.putEntry(stepKey, stepEntry, stepMap, stepKey) != null) {
                    throw new IllegalArgumentException(ErrorMessages.prefixed(stepKey, "duplicate key: "));
                }
                Analytics.track("onboarding_step", Collections.unmodifiableMap(stepMap));
                setupPage("Klyk VPN", null);
                boolean intro = slide == DEFAULT_SLIDE;
                FrameLayout hero = new FrameLayout(this);
                hero.setMinimumHeight(dp(176));
                hero.setBackground(ViewFactory.roundedBackground(this, R.color.klyk_surface, 24));
                hero.setClipToOutline(true);
                hero.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                ImageView backdrop = new ImageView(this);
                backdrop.setImageResource(R.drawable.ill_intro_photo);
                backdrop.setScaleType(ImageView.ScaleType.FIT_XY);
                backdrop.setAlpha(0.65f);
                // The backdrop is 92dp tall and pinned to the bottom of the hero; FIT_XY stretches
                // the image to fill it.
                hero.addView(backdrop, new FrameLayout.LayoutParams(-1, dp(92), Gravity.BOTTOM));
                if (intro) {
                    ImageView mark = createIcon(R.drawable.ic_logo_mark, 28, 20, R.color.tile_background, R.color.tile_icon);
                    hero.addView(mark, new FrameLayout.LayoutParams(dp(104), dp(104), Gravity.CENTER));
                } else {
                    LinearLayout tunnel = new LinearLayout(this);
                    tunnel.setGravity(Gravity.CENTER_VERTICAL);
                    ImageView device = createIcon(R.drawable.ic_devices, 18, 64, R.color.klyk_deep_violet, R.color.klyk_twilight);
                    tunnel.addView(device, new LinearLayout.LayoutParams(dp(64), dp(64)));
                    View path = new View(this);
                    path.setBackgroundColor(getColor(R.color.klyk_deep_violet));
                    tunnel.addView(path, new LinearLayout.LayoutParams(dp(56), dp(2)));
                    ImageView link = createIcon(R.drawable.ic_link, 18, 16, R.color.tile_background, R.color.tile_icon);
                    tunnel.addView(link, new LinearLayout.LayoutParams(dp(64), dp(64)));
                    hero.addView(tunnel, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
                }
                addToContent(hero);
                TextView title = addText(32, intro ? "Твоё подключение. Твои правила." : "Сервис сам назначает сервер");
                title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                ViewCompat.setAccessibilityHeading(title, true);
                addText(17, intro
                    ? "Klyk направляет трафик через VPN. При первом подключении Android запросит разрешение."
                    : "Klyk получает настройки подключения автоматически. Выбирать сервер вручную не нужно.");
                if (intro) addText(13, "AppMetrica собирает события использования и технические данные с собственным идентификатором SDK. VPN-трафик и ключи не передаются в событиях.");
                // A Space with weight 1 takes the leftover height, which pushes the step counter
                // and button to the bottom. This works because the scroll view fills its viewport.
                contentLayout.addView(new Space(this), new LinearLayout.LayoutParams(-1, dp(8), 1));
                TextView step = addText(13, (slide + 1) + " из 2");
                step.setGravity(Gravity.CENTER);
                // The button label and the flag passed to the task both follow intro, so the first
                // slide says "Далее" and the second "Начать".
                MaterialButton next = addButton(intro ? "Далее" : "Начать", new NextOrStopTask(this, intro, 1));
                next.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.klyk_deep_violet)));
                next.setTextColor(getColor(R.color.klyk_twilight));
                break;
            case "smart":
                setupPage("Умный режим", null);
                addText(16, "Отмеченные приложения работают без VPN. Изменение активного подключения коротко перезапустит туннель.");
                MaterialSwitch smartSwitch = new MaterialSwitch(this);
                smartSwitch.setMinHeight(dp(52));
                smartSwitch.setTextColor(getColor(R.color.klyk_text));
                smartSwitch.setText("Включить умный режим");
                smartSwitch.setChecked(settings.getBoolean("smart"));
                addToContent(smartSwitch);
                // Copies the stored set into a new HashSet, because a set returned by
                // SharedPreferences.getStringSet must not be modified. Edits go to the copy, which
                // the switch listener, adapter, loader and save action all share.
                HashSet<String> draft = new HashSet<>(settings.preferences.getStringSet("excluded", Collections.emptySet()));
                smartSwitch.setOnCheckedChangeListener(new CheckChangeListener(0, draft));
                MaterialButton saveExclusions = addButton("Сохранить", new FlowPageAction(this, draft, smartSwitch, 10));
                // Starts disabled; the loader below is given this button.
                saveExclusions.setEnabled(false);
                TextView loadingApps = addText(14, "Загрузка приложений…");
                ((ScrollView) contentLayout.getParent()).removeView(contentLayout);
                RecyclerView apps = new RecyclerView(this, null);
                apps.setLayoutManager(new LinearLayoutManager(this));
                ExcludedAppsAdapter exclusionAdapter = new ExcludedAppsAdapter(this, contentLayout, draft, smartSwitch);
                apps.setAdapter(exclusionAdapter);
                ViewFactory.setContent(this, apps);
                // Apps load on the executor thread, so loading waits behind any request already
                // running.
                executor.execute(new LauncherAppsLoader(this, loadingApps, draft, exclusionAdapter, saveExclusions));
                break;
            default:
                setupPage("Настройки", null);
                // Theme "1" is shown as light and "-1" as following the system; any other value,
                // including empty, is shown as dark.
                addMenuItem(R.drawable.ic_theme, "Оформление", settings.getString("theme").equals("1")
                        ? "Светлая" : settings.getString("theme").equals("-1") ? "Как в системе" : "Тёмная",
                    R.color.klyk_accent_dark, R.color.klyk_accent_text, new MenuAction(this, 6));
                // The row gets no action, so it shows no chevron and is not clickable.
                addInfoRow(createCard(""), "Язык", "Русский", null);
                LinearLayout androidCard = createCard("Подключение на Android");
                addInfoRow(androidCard, "Умный режим", settings.getBoolean("smart") ? "Включён" : "Выключен",
                    new MenuAction(this, 7));
                MaterialSwitch autoStart = new MaterialSwitch(this);
                autoStart.setMinHeight(dp(52));
                autoStart.setTextColor(getColor(R.color.klyk_text));
                autoStart.setTextSize(17);
                autoStart.setPadding(dp(16), dp(8), dp(16), dp(8));
                autoStart.setText("Подключаться при открытии приложения");
                autoStart.setChecked(settings.getBoolean("auto"));
                autoStart.setOnCheckedChangeListener(new CheckChangeListener(1, this));
                androidCard.addView(autoStart);
                addText(13, "Автоподключение работает после первого разрешения VPN. Для постоянного подключения используйте системную настройку Android «Всегда включённый VPN».");
                addMenuItem(R.drawable.ic_gift, "Приглашай друзей", "Твой код и приглашения",
                    R.color.klyk_accent_dark, R.color.klyk_accent_text, new MenuAction(this, 8));
                addMenuItem(R.drawable.ic_text, "Условия использования", "", R.color.tile_background, R.color.tile_icon, new MenuAction(this, 0));
                addMenuItem(R.drawable.ic_logo_mark, "Политика конфиденциальности", "", R.color.tile_background, R.color.tile_icon, new MenuAction(this, 1));
                addMenuItem(R.drawable.ic_support, "Поддержка", "Написать о проблеме", R.color.klyk_surface_second, R.color.tile_icon_support,
                    new MenuAction(this, 2));
                LinearLayout notifications = createCard("Уведомления");
                AppHelpers.isUuid("00000000-0000-0000-0000-000000000000");
                notificationsStatus = addInfoRow(notifications, "Уведомления", "Пока недоступны", null);
                // setGravity is applied to the TextView that addText returns.
                addText(13, "Версия 0.18.2 (сборка 26)").setGravity(Gravity.CENTER);
                addMenuItem(R.drawable.ic_telegram, "Telegram-канал", "", R.color.tile_background, R.color.tile_icon, new MenuAction(this, 3));
        }
    }

    public final void setupPage(String title, LinearLayout bottom) {
        // Clears per-page state from the previous page before any new views are registered.
        buttons.clear();
        refreshAction = null;
        notificationsStatus = null;
        ScrollView scroll = new ScrollView(this);
        // fillViewport lets contentLayout stretch to the screen height, which the onboarding Space
        // relies on.
        scroll.setFillViewport(true);
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dp(20), dp(8), dp(20), dp(32));
        scroll.addView(contentLayout);
        if (bottom == null) {
            ViewFactory.setContent(this, scroll);
        } else {
            LinearLayout shell = new LinearLayout(this);
            shell.setOrientation(LinearLayout.VERTICAL);
            // Zero height with weight 1 makes the scroll area take all the space above the bottom
            // area.
            shell.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            shell.addView(bottom, new LinearLayout.LayoutParams(-1, -2));
            // With adjustResize, the window shrinks when the keyboard opens, so the bottom area
            // stays above it.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            ViewFactory.setContent(this, shell);
        }
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Onboarding gets a logo and a skip button; every other page gets a back button, a
        // centered title and a 48dp spacer that balances the back button so the title stays
        // centered.
        if (page.equals("onboarding")) {
            ImageView logo = new ImageView(this);
            logo.setImageResource(R.drawable.ic_launcher);
            logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            header.addView(logo, new LinearLayout.LayoutParams(dp(48), dp(48)));
            header.addView(ViewFactory.label(this, "Klyk VPN", 20, R.color.klyk_text, true), new LinearLayout.LayoutParams(0, -2, 1));
            MaterialButton skip = new MaterialButton(this, null, R.attr.borderlessButtonStyle);
            skip.setText("Пропустить");
            skip.setAllCaps(false);
            skip.setMinHeight(dp(48));
            skip.setTextSize(15);
            skip.setLetterSpacing(0f);
            skip.setTextColor(getColor(R.color.klyk_accent));
            skip.setOnClickListener(new ActivityClickListener(this, 0));
            header.addView(skip, new LinearLayout.LayoutParams(-2, -2));
        } else {
            View back = ViewFactory.createIconButton(this, R.drawable.ic_arrow_back, "Назад");
            back.setOnClickListener(new ActivityClickListener(this, 1));
            header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
            TextView heading = ViewFactory.label(this, title, 17, R.color.klyk_text, true);
            heading.setGravity(Gravity.CENTER);
            header.addView(heading, new LinearLayout.LayoutParams(0, dp(48), 1));
            header.addView(new View(this), new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        addToContent(header);
        // The status line goes at the top of the scrolling content, or at the top of the bottom
        // area when one exists.
        if (bottom == null) statusView = addText(14, "");
        else {
            statusView = ViewFactory.label(this, "", 14, R.color.klyk_accent, false);
            statusView.setPadding(0, 0, 0, dp(8));
            bottom.addView(statusView, new LinearLayout.LayoutParams(-1, -2));
        }
        // Hidden until setStatus is given non-empty text.
        statusView.setVisibility(View.GONE);
        // A polite live region lets screen readers announce status changes without interrupting
        // speech.
        statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    }

    public final MaterialButton addButton(String label, Runnable action) {
        // The primary style is chosen by exact label match; any other label gets the non-primary
        // style.
        boolean primary = label.equals("Далее") || label.equals("Начать") || label.equals("Сохранить") || label.equals("Применить код");
        MaterialButton button = ViewFactory.createButton(this, label, primary);
        button.setOnClickListener(new GuardedRunnableClickListener(this, action, 1));
        // Registered so startRequest can disable it and finishRequest can re-enable it.
        buttons.add(button);
        addToContent(button);
        return button;
    }

    /**
     * Calls made while busy are dropped, not queued. onError or onSuccess may be null. The client is
     * kept so cancelPending can cancel it.
     */
    public final void startRequest(ApiCall call, Runnable onError, Consumer onSuccess) {
        if (busy) return;
        busy = true;
        // Every registered button is disabled for the duration of the request.
        for (Object button : buttons) ((MaterialButton) button).setEnabled(false);
        // Each request gets the next id; for example, with requestId at 3 this request gets 4, and
        // a later cancelPending raises requestId to 5, so the task's id no longer equals it.
        long id = ++requestId;
        ApiClient client = new ApiClient(settings);
        activeRequest = client;
        setStatus(R.color.klyk_accent, "Загрузка…");
        pendingRequest = executor.submit(new BackgroundTaskRunnable(this, client, call, id, onSuccess, onError));
    }

    public final void finishRequest() {
        busy = false;
        activeRequest = null;
        pendingRequest = null;
        for (Object button : buttons) ((MaterialButton) button).setEnabled(true);
        // Runs after the blanket re-enable, so the page's refresh can adjust its buttons again.
        if (refreshAction != null) refreshAction.run();
    }

    public final void cancelPending() {
        // The counter is bumped even when no request is running.
        requestId++;
        if (activeRequest != null) activeRequest.cancel();
        // cancel(true) also interrupts the worker thread if the task has already started.
        if (pendingRequest != null) pendingRequest.cancel(true);
        // Only an interrupted request restores the buttons and shows the interruption notice; an
        // idle page is left unchanged.
        if (busy) {
            finishRequest();
            setStatus(R.color.klyk_accent, "Запрос прерван. Если результат не появился, проверьте его перед повторной отправкой.");
        }
    }

    public final void showError(String text) {
        // Empty text hides the status line; the message itself goes to the queue.
        setStatus(R.color.klyk_accent, "");
        queue.report(text);
    }

    public final void setStatus(int color, String text) {
        statusView.setTextColor(getColor(color));
        statusView.setText(text);
        // Empty text hides the view, and any other text shows it.
        statusView.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public final TextInputEditText addTextField(String hint, String value, boolean multiline) {
        com.google.android.material.textfield.TextInputLayout inputLayout =
            new com.google.android.material.textfield.TextInputLayout(this);
        inputLayout.setHint(hint);
        ViewFactory.styleInput(this, inputLayout);
        // Built with the layout's context so the input picks up the styling applied to the layout.
        TextInputEditText input = new TextInputEditText(inputLayout.getContext());
        input.setText(value);
        input.setTextColor(getColor(R.color.klyk_text));
        input.setTextSize(16f);
        input.setSingleLine(!multiline);
        // Multiline fields start at 120dp, single-line ones at 56dp.
        input.setMinHeight(dp(multiline ? 120 : 56));
        int type = InputType.TYPE_CLASS_TEXT;
        if (multiline) type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        input.setInputType(type);
        // Autofill is turned off for every field created here.
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        inputLayout.addView(input);
        addToContent(inputLayout);
        return input;
    }

    public final TextView addText(int size, String text) {
        // Sizes up to 14 use the accent color, and larger ones the text color; sizes of 24 and up
        // pass true as the last flag. For example, 13 gives accent with false, and 32 gives text
        // color with true.
        TextView label = ViewFactory.label(this, text, size, size <= 14 ? R.color.klyk_accent : R.color.klyk_text, size >= 24);
        addToContent(label);
        return label;
    }

    public final void addToContent(android.view.View child) {
        // Full width, wrapped height, 16dp above each child.
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, -2);
        parameters.topMargin = dp(16);
        contentLayout.addView(child, parameters);
    }

    public final void completeOnboarding(boolean skipped) {
        String result = skipped ? "skipped" : "completed";
        Map.Entry[] entries = {new AbstractMap.SimpleEntry<>("result", result)};
        HashMap map = new HashMap<>(1);
        Map.Entry entry = entries[0];
        Object key = entry.getKey();
        if (ErrorMessages.putEntry(key, entry, map, key) != null) {
            throw new IllegalArgumentException(ErrorMessages.prefixed(key, "duplicate key: "));
        }
        Analytics.track("onboarding_complete", Collections.unmodifiableMap(map));
        // The onboarded flag is written with apply, which is asynchronous, before the activity
        // finishes.
        settings.preferences.edit().putBoolean("onboarded", true).apply();
        finish();
    }

    @Override
    public final void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Acts only for request code 31, and only while the settings page's notification row
        // exists.
        if (request == 31 && notificationsStatus != null) {
            AppHelpers.isUuid("00000000-0000-0000-0000-000000000000");
            notificationsStatus.setText("Пока недоступны");
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Saved so onCreate can restore the onboarding slide after recreation.
        outState.putInt("slide", slide);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStop() {
        // Leaving the foreground cancels any in-flight request.
        cancelPending();
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        // Closes the presenter, drops queued errors and dismisses a showing dialog so no dialog
        // outlives the activity window.
        queue.closed = false;
        ((ArrayDeque) queue.pending).clear();
        AlertDialog dialog = (AlertDialog) queue.lastError;
        if (dialog != null) {
            dialog.dismiss();
        }
        cancelPending();
        // shutdownNow interrupts a running task and discards queued ones, such as app loading; the
        // executor accepts no work afterward.
        executor.shutdownNow();
        super.onDestroy();
    }

    public final void addActionRow(LinearLayout card, String label, int icon, Runnable action) {
        // Reuses addInfoRow and removes the row's last child. With a non-null action, that child
        // is the chevron, so the empty value text remains. Every caller here passes an action.
        LinearLayout row = (LinearLayout) addInfoRow(card, label, "", action).getParent();
        row.removeViewAt(row.getChildCount() - 1);
        // Child 0 is the title label that addInfoRow adds first.
        TextView text = (TextView) row.getChildAt(0);
        text.setTextColor(getColor(R.color.highlight));
        // An icon of 0 means no icon.
        if (icon != 0) {
            // mutate gives this view its own drawable state, so the tint does not change other
            // uses of the same resource.
            Drawable drawable = getDrawable(icon).mutate();
            drawable.setTint(getColor(R.color.highlight));
            drawable.setBounds(0, 0, dp(20), dp(20));
            text.setCompoundDrawablesRelative(drawable, null, null, null);
            text.setCompoundDrawablePadding(dp(12));
        }
    }

    /**
     * padding and radius are in dp; background and icon are color resources.
     */
    public final ImageView createIcon(int drawableId, int padding, int radius, int background, int icon) {
        ImageView image = new ImageView(this);
        image.setImageResource(drawableId);
        image.setImageTintList(ColorStateList.valueOf(getColor(icon)));
        image.setPadding(dp(padding), dp(padding), dp(padding), dp(padding));
        image.setBackground(ViewFactory.roundedBackground(this, background, radius));
        return image;
    }

    public final LinearLayout createCard(String title) {
        // A non-empty title adds a small caption above the card.
        if (!title.isEmpty()) addText(13, title);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(ViewFactory.roundedBackground(this, R.color.klyk_surface, 16));
        addToContent(card);
        return card;
    }

    public final void addMenuItem(int drawableId, String title, String description, int background,
                             int icon, Runnable action) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(ViewFactory.dp(this, 16), ViewFactory.dp(this, 16), ViewFactory.dp(this, 16), ViewFactory.dp(this, 16));
        row.setMinimumHeight(ViewFactory.dp(this, 78));
        // The rounded surface is both the content and the mask of the ripple, so the press effect
        // stays inside the rounded corners.
        row.setBackground(new RippleDrawable(ColorStateList.valueOf(getColor(R.color.klyk_border)),
            ViewFactory.roundedBackground(this, R.color.klyk_surface, 16), ViewFactory.roundedBackground(this, R.color.klyk_surface, 16)));
        ImageView image = new ImageView(this);
        image.setImageResource(drawableId);
        image.setImageTintList(ColorStateList.valueOf(getColor(icon)));
        image.setPadding(ViewFactory.dp(this, 10), ViewFactory.dp(this, 10), ViewFactory.dp(this, 10), ViewFactory.dp(this, 10));
        image.setBackground(ViewFactory.roundedBackground(this, background, 12));
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(image, new LinearLayout.LayoutParams(ViewFactory.dp(this, 44), ViewFactory.dp(this, 44)));
        LinearLayout textColumn = new LinearLayout(this);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = ViewFactory.label(this, title, 16, R.color.klyk_text, true);
        TextView detailView = ViewFactory.label(this, description, 15, R.color.klyk_accent, false);
        textColumn.addView(titleView);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-1, -2);
        detailParams.topMargin = ViewFactory.dp(this, 4);
        textColumn.addView(detailView, detailParams);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.setMargins(ViewFactory.dp(this, 14), 0, ViewFactory.dp(this, 8), 0);
        row.addView(textColumn, textParams);
        ImageView chevron = new ImageView(this);
        chevron.setImageResource(R.drawable.ic_chevron_right);
        chevron.setImageTintList(ColorStateList.valueOf(getColor(R.color.klyk_accent)));
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(chevron, new LinearLayout.LayoutParams(ViewFactory.dp(this, 18), ViewFactory.dp(this, 18)));
        row.setFocusable(true);
        // The row is read as one item with the title and description; the text column is hidden
        // from accessibility so the text is not read twice. An empty description still leaves the
        // ". " separator.
        row.setContentDescription(title + ". " + description);
        row.setOnClickListener(new ActionClickListener(5, action));
        textColumn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addToContent(row);
    }

    public final TextView addInfoRow(LinearLayout card, String title, String value, Runnable action) {
        // A divider goes before every row except the first, indented 16dp from the start.
        if (card.getChildCount() > 0) {
            View divider = new View(this);
            divider.setBackgroundColor(getColor(R.color.klyk_border));
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, dp(1));
            parameters.setMarginStart(dp(16));
            card.addView(divider, parameters);
        }
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(52));
        row.setPadding(dp(16), dp(12), dp(16), dp(12));
        row.addView(ViewFactory.label(this, title, 17, R.color.klyk_text, false),
            new LinearLayout.LayoutParams(0, -2, 1));
        TextView text = ViewFactory.label(this, value, 15, R.color.klyk_accent, false);
        text.setGravity(Gravity.END);
        row.addView(text, new LinearLayout.LayoutParams(-2, -2));
        // Only rows with an action get a chevron, focus, a click listener and the theme's
        // pressed-state foreground.
        if (action != null) {
            ImageView chevron = new ImageView(this);
            chevron.setImageResource(R.drawable.ic_chevron_right);
            chevron.setImageTintList(ColorStateList.valueOf(getColor(R.color.klyk_accent)));
            chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(dp(16), dp(16));
            chevronParams.setMarginStart(dp(8));
            row.addView(chevron, chevronParams);
            row.setFocusable(true);
            row.setOnClickListener(new GuardedRunnableClickListener(this, action, 0));
            TypedValue typedValue = new TypedValue();
            // Resolves selectableItemBackground from the current theme to get its drawable
            // resource id.
            getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
            row.setForeground(getDrawable(typedValue.resourceId));
        }
        card.addView(row, new LinearLayout.LayoutParams(-1, -2));
        // Returns the value TextView so callers can update it later, as the referral counts and
        // notification status do.
        return text;
    }

    public final int dp(int value) {
        // Converts dp to pixels using the screen density and rounds to the nearest pixel; for
        // example, 16dp at density 2.75 gives 44px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
