package com.solvonex.animesik.util;

import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Passes each value set through setValue to a wrapped observer at most once, however many observers are
 * registered.
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {

    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void observe(LifecycleOwner owner, final Observer<? super T> observer) {

        if (hasActiveObservers()) {
            Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }

        // Only forward a value once per set
        super.observe(owner, new Observer<T>() {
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
    public void setValue(T t) {
        // The flag is raised before the value is handed on, so a wrapper notified from super.setValue
        // finds it set.
        pending.set(true);
        super.setValue(t);
    }

}
