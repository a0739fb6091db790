/*
 * Callback that reports a selected item together with its position.
 */
package com.solvonex.animesik.util;

public interface ItemCallback<T> {
    void onItemSelected(T item, int index);
}
