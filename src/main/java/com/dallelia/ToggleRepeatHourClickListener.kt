/*
 * Flips the repeat hours between off and 24. Any positive value, such as 6, becomes 0, and 0 or
 * less becomes 24; dallelia's repeat hours revision then increments either way.
 */
package com.dallelia

import android.view.View

object ToggleRepeatHourClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        val store = dallelia.appState
        val repeatHours = store.settings().getRepeatHours()
        if (repeatHours > 0) {
            store.settings().setRepeatHours(0)
        } else {
            store.settings().setRepeatHours(24)
        }
        dallelia.setRepeatHoursRevision(dallelia.getRepeatHoursRevision() + 1)
    }
}
