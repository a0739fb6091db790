/*
 * Single-method callback that receives a result of type T.
 */
package com.solvonex.animesik.util;

public interface ResponseCallback<T> {
    void onResponse(T response);
}
