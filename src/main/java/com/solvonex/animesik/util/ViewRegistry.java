/*
 * Stores views by name in a bidirectional map.
 */
package com.solvonex.animesik.util;

import android.view.View;

import com.google.common.collect.HashBiMap;

public class ViewRegistry {
    private HashBiMap<String, View> views;

    public ViewRegistry() {
        views = HashBiMap.create();
    }

    /**
     * HashBiMap.put throws if this view is already registered under another name.
     */
    public void putView(View view, String name) {
        views.put(name, view);
    }

    public View getView(String name) {
        return views.get(name);
    }
}
