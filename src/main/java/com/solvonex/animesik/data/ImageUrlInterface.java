/*
 * Contract for any object that can return an image link as a string.
 */
package com.solvonex.animesik.data;

public interface ImageUrlInterface {

    String getImageLink();

}
