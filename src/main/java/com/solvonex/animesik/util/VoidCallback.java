/*
 * Callback with no arguments and no result, used as a plain completion signal.
 */
package com.solvonex.animesik.util;

public interface VoidCallback {
    void call();
}
