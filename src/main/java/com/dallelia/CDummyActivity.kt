package com.dallelia

import android.app.Activity
import android.os.Bundle

/**
 * Started on screen on (API 28+) to bring the app to the front for a moment; it finishes at once.
 */
class CDummyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishing in onCreate means the activity never stays on screen.
        finish()
    }
}
