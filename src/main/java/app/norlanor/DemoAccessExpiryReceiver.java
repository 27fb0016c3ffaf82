/*
 * Checks, on any broadcast, whether the saved profile can still connect to the configured api
 * address, and does nothing more if it can. Otherwise, including when the check throws, it sets a
 * localized message as the VPN service's state detail and stops the service.
 */
package app.norlanor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.util.ErrorMessages;
import app.core.util.ProfileStore;
import settings.AppSettings;

public final class DemoAccessExpiryReceiver extends BroadcastReceiver {
   @Override
   public final void onReceive(Context context, Intent intent) {
      try {
         ProfileStore profiles = new ProfileStore(context, true);
         context.getApplicationContext();
         context.getSharedPreferences("userflow", 0);
         if (profiles.canConnect(new AppSettings(context, 25).getString("api"))) {
            return;
         }
      } catch (Exception ignored) {
      }

      KlykVpnService.stateDetail = ErrorMessages.localizedMessage(7);
      context.stopService(new Intent(context, KlykVpnService.class));
   }
}
