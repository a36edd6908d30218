/*
 * Sets engine1Settings.levelA to 0 when it is positive, otherwise to 5, then increments levelARev.
 */
package com.dallelia

import android.view.View

internal object LevelAToggleClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        dallelia.engine1Settings.levelA = if (dallelia.engine1Settings.levelA > 0) 0 else 5
        dallelia.levelARev++
    }
}
