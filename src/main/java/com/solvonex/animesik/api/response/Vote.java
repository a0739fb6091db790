/*
 * Records a vote by account id and can carry the matching account object; it is serializable.
 */
package com.solvonex.animesik.api.response;

import java.io.Serializable;

public class Vote implements Serializable {

    private int account_id;

    /**
     * Null after construction; only setAccount fills it, and nothing keeps it in step with
     * account_id.
     */
    private AccountResponse account;

    public AccountResponse getAccount() {
        return account;
    }

    public int getAccount_id() {
        return account_id;
    }

    public Vote(int account_id) {
        this.account_id = account_id;
    }

    public void setAccount(AccountResponse account) {
        this.account = account;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }
}
