/*
 * Registers fake launcher apps with Robolectric's package manager and opens the smart-mode page.
 * It waits until the page lists them by label. Enabling the mode, ticking one app and saving must
 * then store the flag and the excluded package set in "userflow" and close the page.
 */
package app.norlanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

public class SmartModeTest extends AppTestBase {
    /**
     * Installs a package with a label and a main activity that answers ACTION_MAIN with
     * CATEGORY_LAUNCHER, so the package manager reports it as a launcher app.
     */
    void install(String pkg, String label) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void smartPageListsLauncherAppsAndSaves() throws Exception {
        // Installed out of label order, so the listed order shows that the page sorts by label,
        // not by install order or package name.
        install("org.zeta.mail", "Zeta Mail");
        install("com.alpha.bank", "Alpha Bank");
        FlowActivity flow = Robolectric.buildActivity(FlowActivity.class, new Intent().putExtra("page", "smart")).setup().get();
        View root = flow.getWindow().getDecorView();
        // Sorted by label; the app itself, a launcher app too, is left out.
        assertTrue(waitFor(() -> texts(root).contains("Alpha Bank | Zeta Mail |")));
        // Once the list is filled, the loading text must be gone.
        assertTrue(!texts(root).contains("Загрузка приложений"));
        find(root, "Включить умный режим").performClick();
        find(root, "Zeta Mail").performClick();
        find(root, "Сохранить").performClick();
        SharedPreferences prefs = app.getSharedPreferences("userflow", 0);
        assertTrue(prefs.getBoolean("smart", false));
        // Tapping "Zeta Mail" marks that app; the saved set holds its package name, not its label.
        assertEquals(Set.of("org.zeta.mail"), prefs.getStringSet("excluded", Set.of()));
        assertTrue(flow.isFinishing());
    }
}
