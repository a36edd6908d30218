/*
 * Resets the panel alpha setting to 100 and increments dallelia's panel alpha revision.
 */
package com.dallelia

import android.view.View

object ResetPanelAlphaClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        dallelia.appState.settings().setPanelAlpha(100)
        dallelia.setPanelAlphaRevision(dallelia.getPanelAlphaRevision() + 1)
    }
}
