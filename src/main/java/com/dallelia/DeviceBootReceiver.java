/*
 * Responds to boot completion, including the quick-boot power-on action, by running the app
 * settings' four boot steps in a fixed order: init, restore, schedule, then refresh; any other
 * action is ignored.
 */
package com.dallelia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class DeviceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || "android.intent.action.QUICKBOOT_POWERON".equals(intent.getAction())) {
            dallelia.appSettings.initOnBoot(context);
            dallelia.appSettings.restoreOnBoot(context);
            dallelia.appSettings.scheduleOnBoot(context);
            dallelia.appSettings.refreshOnBoot(context);
        }
    }
}
