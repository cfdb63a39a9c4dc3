// Stand-in for RongCloud's Conversation (IM SDK not available here): the conversation types used.
package io.rong.imlib.model;

public final class Conversation {
    private Conversation() {
    }

    /**
     * Only two types here; RongCloud's enum also has others, such as CHATROOM and SYSTEM.
     */
    public enum ConversationType {
        PRIVATE,
        GROUP
    }
}
