/*
 * Wraps one AccountResponse under the account field, read and replaced through its getter and
 * setter.
 */
package com.solvonex.animesik.api.response;

public class AccountResponseWrapper {
        private AccountResponse account;

        public AccountResponse getAccount() {
                return account;
        }

        public void setAccount(AccountResponse account) {
                this.account = account;
        }
}
