package com.solvonex.animesik.util;

import android.view.View;

import b.d.c.b.c_2;

/**
 * Stores views under a name and looks them up by that name.
 */
public class ViewRegistry {
    private c_2<String, View> views;

    public ViewRegistry() {
        views = c_2.e();
    }

    public void putView(View view, String name) {
        views.put(name, view);
    }

    public View getView(String name) {
        return views.get(name);
    }
}
