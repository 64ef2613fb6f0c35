/*
 * Acts as a menu between two screens: once the activity_ex_fav layout is set, one button starts
 * importFav and the other starts exportFav, each through its own click listener. Each listener
 * builds an explicit Intent from this activity, and no result comes back.
 */
package com.evrimex.exfav;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class exFav extends Activity {

    private Button btnex;
    private Button btnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.evrimex.exfav.R.layout.activity_ex_fav);
        btnex = (Button) findViewById(R.id.btn_ex);
        btnim = (Button) findViewById(R.id.btn_im);

        Button.OnClickListener onclick = new Button.OnClickListener() {

            @Override
            public void onClick (View v) {
                Intent importFav = new Intent(exFav.this, importFav.class);
                startActivity(importFav);
            }

        };

        // btn_im opens the import screen and btn_ex the export one, so swapping these listeners
        // would swap the screens.
        btnim.setOnClickListener(onclick);

        Button.OnClickListener onclick2 = new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent exportFav = new Intent(exFav.this, exportFav.class);
                startActivity(exportFav);
            }
        };

        btnex.setOnClickListener(onclick2);

    }

}
