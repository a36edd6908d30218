/*
 * A bare activity that can appear above the lock screen, with an empty frame as its content, and
 * that exposes its latest instance through a static companion.
 */
package com.dallelia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;

@SuppressLint("Registered")
public final class LockScreenActivity extends Activity {
    /**
     * Holds the most recently created activity, or null until the first onCreate; the companion
     * reads it and can replace it.
     */
    @SuppressLint("StaticFieldLeak")
    private static LockScreenActivity instance;
    public static final Companion companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final LockScreenActivity getInstance() {
            return LockScreenActivity.instance;
        }

        public final void setInstance(LockScreenActivity lockScreenActivity) {
            LockScreenActivity.instance = lockScreenActivity;
        }
    }

    public void onCreate(Bundle bundle) {
        // The instance is published before the superclass setup runs.
        instance = this;
        super.onCreate(bundle);
        // From API 27 the activity method replaces the window flag, which older releases still
        // need.
        if(Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        setContentView(new FrameLayout(this));
    }

    public void onResume() {
        super.onResume();
    }
}
