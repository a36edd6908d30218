/*
 * Sets engine1Settings.levelB to 0 when it is positive, otherwise to 65, then increments
 * levelBRev.
 */
package com.dallelia

import android.view.View

internal object LevelBToggleClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        dallelia.engine1Settings.levelB = if (dallelia.engine1Settings.levelB > 0) 0 else 65
        dallelia.levelBRev++
    }
}
