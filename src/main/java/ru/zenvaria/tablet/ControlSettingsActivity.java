/*
 * Opens the settings screen on its "access" tab and closes itself at once.
 */
package ru.zenvaria.tablet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class ControlSettingsActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, SettingsActivity.class).putExtra("tab", "access"));
        finish();
    }
}
