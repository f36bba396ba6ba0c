package com.mellerel.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the game runner's activity, which is part of the engine and is not rebuilt. As the
 * runner does, it makes the Bluetooth extension once it exists and hands it the activity's
 * results, permission results and destruction.
 */
public class RunnerActivity extends Activity {

    public static Activity CurrentActivity;
    public static Handler ViewHandler;

    Bluetooth extension;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CurrentActivity = this;
        ViewHandler = new Handler(Looper.getMainLooper());
        extension = new Bluetooth();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        extension.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        extension.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        extension.onDestroy();
        super.onDestroy();
    }
}
