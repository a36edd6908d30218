/*
 * Click handler that toggles the alarm's second: any positive value becomes 0, and 0 or less
 * becomes 10.
 */
package com.dallelia

import android.view.View

internal object ToggleSecondButtonListener : View.OnClickListener {
    override fun onClick(v: View) {
        val store = dallelia.alarmStore
        if (store.alarm().second() > 0) {
            store.alarm().setSecond(0)
        } else {
            store.alarm().setSecond(10)
        }
        // The count revision is bumped here.
        store.setCountRevision(store.countRevision() + 1)
    }
}
