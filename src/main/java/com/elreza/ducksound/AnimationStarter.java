/*
 * Starts a stored Animation on a View when run, for example when posted as a task. It holds the
 * view only through a weak reference, so the pending task does not by itself keep the view
 * reachable.
 */
package com.elreza.ducksound;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = viewRef.get();

        // If the view has been collected, or no animation was given, the run does nothing.
        if (view == null || animation == null)
            return;
        
        // Only GONE is skipped, so an INVISIBLE view still gets the animation started.
        if (view.getVisibility() == View.GONE)
            return;

        view.startAnimation(animation);
    }
}
