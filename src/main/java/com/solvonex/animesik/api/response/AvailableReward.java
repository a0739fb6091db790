/*
 * Pairs a reward amount with a remaining count. Both are ints that default to zero, and no
 * relation between them is enforced.
 */
package com.solvonex.animesik.api.response;

public class AvailableReward {

        private int amount;
        private int remaining;

        public int getAmount() {
                return amount;
        }

        public int getRemaining() {
                return remaining;
        }

        public void setAmount(int amount) {
                this.amount = amount;
        }

        public void setRemaining(int remaining) {
                this.remaining = remaining;
        }
}
