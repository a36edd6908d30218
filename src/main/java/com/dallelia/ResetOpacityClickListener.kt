/*
 * Resets the opacity setting to 100 and bumps dallelia's opacity revision.
 */
package com.dallelia

import android.view.View

object ResetOpacityClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        dallelia.appState.settings().setOpacity(100)
        dallelia.setOpacityRevision(dallelia.getOpacityRevision() + 1)
    }
}
