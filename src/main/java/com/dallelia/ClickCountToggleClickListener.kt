/*
 * Toggles the click count off (0) or on (10) and bumps the click revision.
 */
package com.dallelia

import android.view.View

object ClickCountToggleClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        val store = dallelia.appState
        // Any positive count, e.g. 7, becomes 0; 0 or a negative count becomes 10.
        if (store.settings().getClickCount() > 0) {
            store.settings().setClickCount(0)
        } else {
            store.settings().setClickCount(10)
        }
        store.setClickRevision(store.getClickRevision() + 1)
    }
}
