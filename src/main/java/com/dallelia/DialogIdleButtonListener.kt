/*
 * Dialog button handler that ignores the click and changes no state.
 */
package com.dallelia

import android.content.DialogInterface

object DialogIdleButtonListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
