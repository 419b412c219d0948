package com.norvabex.killer.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Base class of every screen of the app.
 */
public class aagActivity extends AppCompatActivity {
}
