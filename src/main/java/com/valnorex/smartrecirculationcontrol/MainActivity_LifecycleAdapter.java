/*
 * Routes lifecycle events to the MainActivity it wraps: ON_RESUME runs appInResumeState, ON_PAUSE
 * runs appInPauseState, and every other event does nothing. When a MethodCallsLogger is supplied,
 * each method runs only if approveCall accepts it.
 */
package com.valnorex.smartrecirculationcontrol;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Dispatches the @OnLifecycleEvent methods of MainActivity.
 */
public class MainActivity_LifecycleAdapter implements GeneratedAdapter {

    final MainActivity mReceiver;

    MainActivity_LifecycleAdapter(MainActivity receiver) {
        mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
                            boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The any-event pass is ignored because no method here observes ON_ANY.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            if (!hasLogger || logger.approveCall("appInResumeState", 1)) {
                mReceiver.appInResumeState();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_PAUSE) {
            if (!hasLogger || logger.approveCall("appInPauseState", 1)) {
                mReceiver.appInPauseState();
            }
            return;
        }
    }
}
