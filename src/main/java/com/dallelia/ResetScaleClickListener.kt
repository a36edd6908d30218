/*
 * Click handler that resets the scale setting to 100 and raises the scale revision by one.
 */
package com.dallelia

import android.view.View

object ResetScaleClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        dallelia.appState.settings().setScale(100)
        dallelia.setScaleRevision(dallelia.getScaleRevision() + 1)
    }
}
