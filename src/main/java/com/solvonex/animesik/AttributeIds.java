/*
 * Holds a single shared constant array of fourteen integer attribute ids; nothing here reads or
 * checks them.
 */
package com.solvonex.animesik;

/**
 * Attribute resource ids.
 */
public final class AttributeIds {
    public static final int[] ATTRIBUTE_IDS =  {
            2130968621, 2130968622, 2130968904, 2130968905, 2130968906, 2130968977, 2130968978,
            2130969080, 2130969212, 2130969349, 2130969350, 2130969351, 2130969539, 2130969540
    };
}
