// Stand-in for RongCloud's call kit (call server not reachable here): opens CallActivity with the extras
// conversationType, targetId, mediaType (enum names) and, for group calls, invitedUsers.
package io.rong.callkit;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import io.rong.imlib.model.Conversation;

public final class RongCallKit {
    private RongCallKit() {
    }

    public enum CallMediaType {
        CALL_MEDIA_TYPE_AUDIO,
        CALL_MEDIA_TYPE_VIDEO
    }

    public static void startSingleCall(Context context, String targetId, CallMediaType mediaType) {
        start(context, Conversation.ConversationType.PRIVATE, targetId, mediaType, null);
    }

    public static void startMultiCall(Context context, Conversation.ConversationType conversationType,
                                      String targetId, CallMediaType mediaType, ArrayList<String> userIds) {
        start(context, conversationType, targetId, mediaType, userIds);
    }

    private static void start(Context context, Conversation.ConversationType conversationType, String targetId,
                              CallMediaType mediaType, ArrayList<String> userIds) {
        context.startActivity(new Intent(context, CallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("conversationType", conversationType.name())
                .putExtra("targetId", targetId)
                .putExtra("mediaType", mediaType.name())
                .putStringArrayListExtra("invitedUsers", userIds));
    }
}
