/*
 * Click handler that sets the peak setting back to 100 and bumps peakRev.
 */
package com.dallelia

import android.view.View

internal object ResetPeakClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        dallelia.alarmSettings.setPeak(100)
        dallelia.peakRev++
    }
}
