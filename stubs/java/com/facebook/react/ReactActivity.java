package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.runtime.ReactHostImpl;

import unnamed.FragmentActivity;

/**
 * Stand-in for React Native's ReactActivity: the activity that shows the JS screens. It starts the
 * React host and tells it which activity is on screen and what results that activity gets.
 */
public abstract class ReactActivity extends FragmentActivity {

    private ReactHostImpl host() {
        return (ReactHostImpl) ((ReactApplication) getApplication()).getReactHost();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host().start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        host().onHostResume(this);
    }

    @Override
    protected void onDestroy() {
        host().onHostDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        host().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        host().onNewIntent(intent);
    }
}
