/*
 * Turns lifecycle start and stop events into callbacks: each start reports somethingStarted, plus
 * onForeground only on the first start since the last stop; each stop reports somethingStopped,
 * clears the flag, then reports onBackground.
 */
package com.obsalio;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

class ObsalioLifeCycleObserver implements DefaultLifecycleObserver {
    /**
     * Keeps repeated starts without a stop from firing onForeground twice.
     */
    boolean foregrounded = false;
    ObsalioCallbacks listener;

    public ObsalioLifeCycleObserver() {
        // Read once at construction; a null here makes onStart and onStop throw.
        listener = NMSDKModule.getObsalioCallbacks();
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        listener.somethingStarted();
        if (!foregrounded) {
            listener.onForeground();
            foregrounded = true;
        }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        listener.somethingStopped();
        // Reset before onBackground, so the next onStart reports foreground again.
        foregrounded = false;
        listener.onBackground();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
    }
}
