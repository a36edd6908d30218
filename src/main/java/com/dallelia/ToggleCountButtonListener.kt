/*
 * Clicking sets the alarm's repeat count to 0 when it is positive, else to 10, then bumps the
 * store's count revision.
 */
package com.dallelia

import android.view.View

internal object ToggleCountButtonListener : View.OnClickListener {
    override fun onClick(v: View) {
        val store = dallelia.alarmStore
        if (store.alarm().repeatCount() > 0) {
            store.alarm().setRepeatCount(0)
        } else {
            store.alarm().setRepeatCount(10)
        }
        store.setCountRevision(store.countRevision() + 1)
    }
}
