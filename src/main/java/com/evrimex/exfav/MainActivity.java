/*
 * Shows the activity_main layout and wires its button so that a tap starts the exFav screen; the
 * button lookup has to follow setContentView, because findViewById searches the layout just set.
 */
package com.evrimex.exfav;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class MainActivity extends Activity {

    private Button btnmn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.evrimex.exfav.R.layout.activity_main);
        btnmn = (Button) findViewById(R.id.btn_mn);

        View.OnClickListener onclick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent mainMenu = new Intent(MainActivity.this, exFav.class);
                startActivity(mainMenu);
            }
        };

        btnmn.setOnClickListener(onclick);

    }
}
