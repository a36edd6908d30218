package com.dallelia

import android.app.Activity
import android.os.Bundle

/**
 * Started on screen on while a PermissionHolder exists; finishes that one, then itself.
 */
class CompanionHolder : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no live PermissionHolder, only this activity finishes.
        PermissionHolder.instance?.finish()
        finish()
    }
}
