/*
 * Inverts the sound-enabled setting, passes a matching state pair to the switch returned by
 * soundSwitch(), and then bumps the switch revision on dallelia.appState.
 */
package com.dallelia

import android.view.View

object ToggleSoundClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        val store = dallelia.appState
        if (store.settings().isSoundEnabled()) {
            store.settings().setSoundEnabled(false)
            // The !! throws a NullPointerException if soundSwitch() returns null, and by then the
            // setting has already been flipped.
            store.soundSwitch()!!.setState(25, 0)
        } else {
            store.settings().setSoundEnabled(true)
            store.soundSwitch()!!.setState(24, 0)
        }
        store.setSwitchRevision(store.getSwitchRevision() + 1)
    }
}
