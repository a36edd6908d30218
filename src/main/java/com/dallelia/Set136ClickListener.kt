/*
 * Sets the pointer size setting to 136 and increments dallelia's pointer size revision.
 */
package com.dallelia

import android.view.View

object Set136ClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        dallelia.appState.settings().setPointerSize(136)
        dallelia.setPointerSizeRevision(dallelia.getPointerSizeRevision() + 1)
    }
}
