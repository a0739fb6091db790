/*
 * Wraps one MessagesResponse under the dialog field, which has a getter only.
 */
package com.solvonex.animesik.api.response;

public class MessagesDialogResponse {

        private MessagesResponse dialog;

        public MessagesResponse getDialog() {
                return dialog;
        }
}
