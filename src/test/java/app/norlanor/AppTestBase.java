package app.norlanor;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import app.core.util.VpnStatusStore;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import shadows.ShadowVpnServiceBuilder;
import stubserver.StubServer;

/** Runs the app as Android would, against the stand-in server on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
    protected static StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        newProcess();
        if (server == null) {
            server = StubServer.start();
        }
        app = RuntimeEnvironment.getApplication();
        // A device always has a boot count; Robolectric's settings start empty.
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 1);
        app.getSharedPreferences("userflow", 0).edit().putString("api", server.baseUrl()).commit();
    }

    /**
     * Each test gets a new Application, as a new process would. The process-wide status store of an
     * earlier test stops (off the main thread: closing its event stream waits for the stream's next
     * read on the JVM) and goes, and AppCompat forgets the earlier test's activities.
     */
    private static void newProcess() throws Exception {
        Field instance = VpnStatusStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        VpnStatusStore old = (VpnStatusStore) instance.get(null);
        if (old != null) {
            new Thread(() -> {
                synchronized (old) {
                    old.foreground = old.active = false;
                    old.refresh();
                }
            }).start();
        }
        instance.set(null, null);
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    /** Starts MainActivity from the launcher intent. */
    protected ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /** Lets the main looper and the app's background threads run until the condition holds (10 s at most). */
    protected static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 10_000);
    }

    /** The same, for at most the given milliseconds: the event stream may be waiting out its retry backoff. */
    protected static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** The visible texts under a view, joined with " | ". */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView text && text.getText().length() > 0) {
            out.append(text.getText()).append(" | ");
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The first visible view under root whose text or content description equals the given one. */
    protected static View find(View root, String label) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if ((root instanceof TextView text && label.contentEquals(text.getText()))
                || label.contentEquals(root.getContentDescription() == null ? "" : root.getContentDescription())) {
            return root;
        }
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
