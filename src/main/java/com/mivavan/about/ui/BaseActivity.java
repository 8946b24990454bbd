package com.mivavan.about.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity of the about library.
 */
public class BaseActivity extends AppCompatActivity {
}
