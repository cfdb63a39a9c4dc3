// Stand-in for the zxing scanner screen (camera not available here): the decoded text comes in as the
// Intent.EXTRA_TEXT extra of its start intent; it finishes at once with RESULT_OK and result_type 1 plus
// result_string, or result_type 2 (parse failed) when there is no text.
package com.uuzuche.lib_zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        boolean decoded = !TextUtils.isEmpty(text);
        setResult(RESULT_OK, new Intent()
                .putExtra("result_type", decoded ? 1 : 2)
                .putExtra("result_string", decoded ? text : ""));
        finish();
    }
}
