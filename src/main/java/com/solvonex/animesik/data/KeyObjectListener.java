/*
 * Callback that receives a message as a string key paired with any object.
 */
package com.solvonex.animesik.data;

public interface KeyObjectListener {

    void onMessage(String key, Object object);

}
