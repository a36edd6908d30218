/*
 * Dialog button listener whose handler ignores every button press.
 */
package com.dallelia

import android.content.DialogInterface

internal object ConfirmDialogNoOpListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
