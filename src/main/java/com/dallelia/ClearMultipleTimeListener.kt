/*
 * Handles a dialog click by deleting the entry at the selected index from both the hours and the
 * minutes lists, then flags the edit as changed, disables, and bumps the store's multiple revision
 * counter.
 */
package com.dallelia

import android.content.DialogInterface

internal object ClearMultipleTimeListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val iterator = dallelia.multipleTime().hours().iterator()
        var index = 0
        while( iterator.hasNext() ) {
            iterator.next()
            if (index == dallelia.selectedIndex()) {
                iterator.remove()
                break
            }
            index++
        }

        // The same index is removed here as above, so paired hours and minutes stay aligned; an
        // index past the end of a list removes nothing from it.
        val iterator1 = dallelia.multipleTime().minutes().iterator()
        var index1 = 0
        while( iterator1.hasNext() ) {
            iterator1.next()
            if (index1 == dallelia.selectedIndex()) {
                iterator1.remove()
                break
            }
            index1++
        }

        dallelia.setChanged(true)
        dallelia.setEnabled(false)
        dallelia.alarmStore.setMultipleRevision(dallelia.alarmStore.multipleRevision() + 1)
    }
}
