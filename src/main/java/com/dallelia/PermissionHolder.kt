package com.dallelia

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle

/**
 * Started on screen off with the lock on; finishes at once, and its instance stays known until it is destroyed.
 */
class PermissionHolder : Activity() {

    companion object {
        /** The live instance, null once destroyed; a non-null one tells the receiver to start CompanionHolder. */
        @SuppressLint("StaticFieldLeak")
        var instance: PermissionHolder? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before finish, so the instance is known while the activity winds down.
        instance = this
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The identity check keeps an older instance's late onDestroy from clearing a newer one.
        if (instance === this) instance = null
    }
}
