/*
 * Shows the activity_in_serial layout and holds no handlers or state of its own.
 */
package cn.welrotia.www.emsdepot;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class InSerialActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_serial);
    }
}
