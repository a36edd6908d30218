/*
 * Callback through which a listener receives a Toast to show.
 */
package com.dallelia;

import android.widget.Toast;

public interface ServiceEvent {
    void onToast(Toast toast);
}
