/*
 * Toggles the alarm zeroTen setting between 0 and 10 and bumps revisionA on each click.
 */
package com.dallelia

import android.view.View

internal object ZeroTenToggleListener : View.OnClickListener {
    override fun onClick(view: View?) {
        // Any positive value resets to 0; zero or negative becomes 10.
        if (dallelia.alarmSettings.zeroTen > 0) dallelia.alarmSettings.zeroTen = 0 else 10.also {
            dallelia.alarmSettings.zeroTen = it
        }
        dallelia.revisionA++
    }
}
