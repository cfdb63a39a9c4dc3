/*
 * A BaseMessage carrying a phone number and a countdown value.
 */
package com.garsadex.ssl;

public class SmsMessage extends BaseMessage {
    public String phoneNum;
    public int countDown;
}
