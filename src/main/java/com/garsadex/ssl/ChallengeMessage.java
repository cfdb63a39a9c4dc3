/*
 * A BaseMessage that carries one challenge text in challengeMsg.
 */
package com.garsadex.ssl;

public class ChallengeMessage extends BaseMessage {
    public String challengeMsg;
}
