package com.dallelia

import android.view.View

/**
 * Click handler that flips the main-enabled setting, shows the new state on the main switch and
 * bumps the switch revision.
 */
object ToggleMainClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        val store = dallelia.appState
        val mainEnabled = !store.settings().isMainEnabled()
        store.settings().setMainEnabled(mainEnabled)
        // mainSwitch() is null until buildScreen runs and again after onDestroy, so this needs a
        // built screen.
        if (store.settings().isMainEnabled()) dallelia.mainSwitch()!!.setState(24, 0)
        else dallelia.mainSwitch()!!.setState(25, 0)
        store.setSwitchRevision(store.getSwitchRevision() + 1)
    }
}
