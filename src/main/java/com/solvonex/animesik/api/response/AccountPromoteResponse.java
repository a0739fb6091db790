/*
 * Wraps one AccountResponse under a package-private field, read and replaced through its getter
 * and setter.
 */
package com.solvonex.animesik.api.response;

import java.io.Serializable;

public class AccountPromoteResponse implements Serializable {

        AccountResponse account;

        public AccountResponse getAccount() {
                return account;
        }

        public void setAccount(AccountResponse account) {
                this.account = account;
        }
}
