/*
 * Click listener that does nothing, so clicking it changes no alarm state.
 */
package com.dallelia

import android.content.DialogInterface

internal object DismissDialogListenerC : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
