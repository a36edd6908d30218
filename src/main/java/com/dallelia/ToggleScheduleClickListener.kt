/*
 * Click handler that flips the schedule setting and shows the new state on the schedule switch,
 * then bumps the switch revision.
 */
package com.dallelia

import android.view.View

object ToggleScheduleClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        val store = dallelia.appState
        if (store.settings().isScheduleEnabled()) {
            store.settings().setScheduleEnabled(false)
            store.scheduleSwitch()!!.setState(25, 0)
        } else {
            // Turning the schedule on also turns the service on. Turning it off leaves the service
            // as it is.
            if (!store.settings().isServiceEnabled()) store.settings().setServiceEnabled(true)
            store.settings().setScheduleEnabled(true)
            store.scheduleSwitch()!!.setState(24, 0)
        }
        store.setSwitchRevision(store.getSwitchRevision() + 1)
    }
}
