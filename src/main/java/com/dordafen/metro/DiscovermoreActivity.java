package com.dordafen.metro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.dordafen.metro.hamburg.R;

// Points to the other metro guides: a text and a button opening their store page.
public class DiscovermoreActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovermore);
        setTitle(R.string.discover_title);
        findViewById(R.id.discover_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The store URL comes from resources. If no app handles ACTION_VIEW for it,
                // startActivity throws ActivityNotFoundException.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.discover_url))));
            }
        });
    }
}
