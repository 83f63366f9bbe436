/*
 * Pairs a doc_type string with an AccountObj read from the account key.
 */
package com.quaronex.smarttown.server.databean;

import com.quaronex.smarttown.server.object.AccountObj;

public class UserInfo {
    private String doc_type;
    private AccountObj account;

    /**
     * getAccountObj/setAccountObj and getAccount/setAccount read and write the same account field.
     */
    public AccountObj getAccountObj() {
        return account;
    }

    public void setAccountObj(AccountObj account) {
        this.account = account;
    }

    public String getDoc_type() {
        return doc_type;
    }

    public void setDoc_type(String doc_type) {
        this.doc_type = doc_type;
    }

    public AccountObj getAccount() {
        return account;
    }

    public void setAccount(AccountObj account) {
        this.account = account;
    }
}
