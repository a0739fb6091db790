/*
 * Holds a mixed list of objects that are looked up and replaced by type.
 */
package com.solvonex.animesik.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TypedObjectList {

    private List<Object> items = new ArrayList<>();

    public void addAll(Object... objects) {
        items.addAll(Arrays.asList(objects));
    }

    /**
     * Returns the first item that is an instance of oclass, subclasses included, or null.
     */
    public <T> T findOfType(Class<T> oclass) {
        for (Object object : items) {
            if (oclass.isInstance(object) == false) continue;
            return (T) object;
        }
        return null;
    }

    public List<Object> getItems() {
        return items;
    }

    /**
     * Replaces the first item that is an instance of object's runtime class, or appends; object
     * must not be null.
     */
    public void replaceOrAdd(Object object) {
        for (Object oldObject : items) {
            if (object.getClass().isInstance(oldObject) == false) continue;
            int index = items.indexOf(oldObject);
            items.set(index, object);
            return;
        }
        addAll(object);
    }

    public void setItems(List<Object> items) {
        this.items = items;
    }

    public void resetWith(Object... list) {
        // A new list is made here, so a list taken earlier from getItems, or one given to
        // setItems, is no longer the one held.
        items = new ArrayList<>();
        items.addAll(Arrays.asList(list));
    }
}
