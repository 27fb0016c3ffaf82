package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.norlanor.DemoAdActivity;
import app.norlanor.KlykVpnService;
import app.norlanor.MainActivity;

/**
 * Status broadcasts ("app.norlanor.STATE", "app.norlanor.UPDATES") for one owner; kind picks it:
 * 1 DemoAdActivity, 2 KlykVpnService, otherwise MainActivity.
 */
public final class ServiceBroadcastReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public ServiceBroadcastReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 1 -> {
                // The reward screen ends, as in its onResume, once the VPN or profile no longer fits.
                DemoAdActivity activity = (DemoAdActivity) target;
                if (activity.isAlive() && !activity.adStarted && !activity.completed && !activity.isVpnReady()) {
                    activity.finish();
                }
            }
            case 2 -> {
                // A new profile may change the access time: the access check runs again.
                KlykVpnService service = (KlykVpnService) target;
                if (!service.stopping) service.accessCheckTask.run();
            }
            default -> {
                MainActivity activity = (MainActivity) target;
                activity.refreshProfile();
                activity.refreshUi();
            }
        }
    }
}
