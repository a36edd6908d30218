/*
 * Sets the speed setting to 15, then bumps the speed revision held on dallelia.appState.
 */
package com.dallelia

import android.view.View

object Set15ClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        val store = dallelia.appState
        store.settings().setSpeed(15)
        store.setSpeedRevision(store.getSpeedRevision() + 1)
    }
}
