/*
 * Dialog cancel listener whose handler ignores the cancel event.
 */
package com.dallelia

import android.content.DialogInterface

internal object DialogCancelNoOpListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {}
}
