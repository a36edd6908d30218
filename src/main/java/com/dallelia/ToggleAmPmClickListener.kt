/*
 * Sets the alarm's amPm to 0 when it is positive and to 1 otherwise, then bumps the store's amPm
 * revision on every click.
 */
package com.dallelia

import android.view.View

internal object ToggleAmPmClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        val store = dallelia.alarmStore
        if (store.alarm().amPm() > 0) {
            store.alarm().setAmPm(0)
        } else {
            store.alarm().setAmPm(1)
        }

        store.setAmPmRevision(store.amPmRevision() + 1)
    }
}
