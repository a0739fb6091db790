/*
 * Carries one public int, level_up_cost, which defaults to zero.
 */
package com.solvonex.animesik.api.response;

public class LevelCost {

        public int level_up_cost;
}
