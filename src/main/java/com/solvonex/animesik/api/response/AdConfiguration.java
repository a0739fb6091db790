/*
 * Holds one flag, showShareBanner, which is false until it is set.
 */
package com.solvonex.animesik.api.response;

public class AdConfiguration {

        private boolean showShareBanner;

        public boolean isShowShareBanner() {
                return showShareBanner;
        }

        public void setShowShareBanner(boolean showShareBanner) {
                this.showShareBanner = showShareBanner;
        }
}
