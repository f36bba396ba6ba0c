package com.mellerel.game;

import android.content.Intent;

/**
 * Stand-in for the game runner's extension base class, which is part of the engine and is not
 * rebuilt. The runner calls these on its extensions; here they do nothing.
 */
public class RunnerSocial {

    public void onPause() {
    }

    public void onStop() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
