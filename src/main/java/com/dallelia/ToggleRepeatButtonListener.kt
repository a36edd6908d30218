/*
 * Clicking sets the alarm's repeat length to 0 when it is positive, else to 40, then bumps the
 * store's repeat revision.
 */
package com.dallelia

import android.view.View

internal object ToggleRepeatButtonListener : View.OnClickListener {
    override fun onClick(v: View) {
        val store = dallelia.alarmStore
        if (store.alarm().repeatLength() > 0) {
            store.alarm().setRepeatLength(0)
        } else {
            store.alarm().setRepeatLength(40)
        }
        store.setRepeatRevision(store.repeatRevision() + 1)
    }
}
