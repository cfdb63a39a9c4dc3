// Stand-in for RongCloud's call screen (call server not reachable here): shows who is called and how.
package io.rong.callkit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class CallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        TextView text = new TextView(this);
        text.setText(intent.getStringExtra("mediaType") + " " + intent.getStringExtra("conversationType") + " "
                + intent.getStringExtra("targetId") + " " + intent.getStringArrayListExtra("invitedUsers"));
        setContentView(text);
    }
}
