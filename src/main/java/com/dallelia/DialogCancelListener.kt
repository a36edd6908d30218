/*
 * Dialog cancel handler that ignores the cancel and changes no state.
 */
package com.dallelia

import android.content.DialogInterface

object DialogCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
    }
}
