/*
 * A BaseMessage that carries the password policy text in policyMsg.
 */
package com.garsadex.ssl;

public class ChangePswMessage extends BaseMessage {
    public String policyMsg;
}
