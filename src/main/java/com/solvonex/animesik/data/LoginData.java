/*
 * Serializable bag of public fields that groups an account, post ids, a reply text and a set of
 * nicknames.
 */
package com.solvonex.animesik.data;

import com.solvonex.animesik.api.response.AccountResponse;

import java.io.Serializable;
import java.util.HashSet;

public class LoginData implements Serializable {

    public int typeExport = -1;
    public int postId, postIdExport;
    public AccountResponse account;
    public String replyExport;
    public HashSet<String> nicknamesExport;
}
