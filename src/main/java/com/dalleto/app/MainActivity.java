package com.dalleto.app;

import com.facebook.react.ReactActivity;

/** The launcher activity: the React screens are shown in it. */
public final class MainActivity extends ReactActivity {
}
