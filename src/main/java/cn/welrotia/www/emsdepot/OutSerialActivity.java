/*
 * Shows the activity_out_serial layout and adds no behaviour of its own, since onCreate wires no
 * handlers.
 */
package cn.welrotia.www.emsdepot;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class OutSerialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_out_serial);
    }
}
