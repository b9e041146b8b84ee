package com.dordafen.metro;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

// Activity base that keeps the application object at hand.
public class BaseActivity extends AppCompatActivity {
    public MyApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set only after super.onCreate has run, so subclasses can use app only once that call is
        // done.
        app = (MyApplication) getApplication();
    }
}
