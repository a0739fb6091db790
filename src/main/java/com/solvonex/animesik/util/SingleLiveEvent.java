package com.solvonex.animesik.util;

import android.util.Log;

import androidx.lifecycle.h_2;
import androidx.lifecycle.m;
import androidx.lifecycle.n;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Passes each value set through l to a wrapped observer at most once, however many observers are
 * registered.
 */
public class SingleLiveEvent<T> extends m<T> {

    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void g(h_2 owner, final n<? super T> observer) {

        if (f()) {
            Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }

        // Only forward a value once per set
        super.g(owner, new n<T>() {
            @Override
            public void onChanged(T t) {
                // compareAndSet lets just one wrapper consume the flag. Every other observer of
                // the same value is skipped.
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });
    }

    @Override
    public void l(T t) {
        // The flag is raised before the value is handed on, so a wrapper notified from super.l
        // finds it set.
        pending.set(true);
        super.l(t);
    }

}
