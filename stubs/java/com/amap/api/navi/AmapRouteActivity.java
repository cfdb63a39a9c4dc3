// Stand-in for AMap's route screen (navigation SDK not available here): shows the route's start and end.
package com.amap.api.navi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class AmapRouteActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        TextView text = new TextView(this);
        text.setText(intent.getStringExtra("startName") + " (" + intent.getDoubleExtra("startLat", 0) + ", "
                + intent.getDoubleExtra("startLng", 0) + ") → " + intent.getStringExtra("endName") + " ("
                + intent.getDoubleExtra("endLat", 0) + ", " + intent.getDoubleExtra("endLng", 0) + ")");
        setContentView(text);
    }
}
