package com.teltarel.rxpharmacy.barcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.pocketrx.family_drug20160922095111.R;

/**
 * Stand-in for the camera barcode scanner (a camera is a device, not rebuilt here): the user types
 * the number printed under the prescription label's barcode, and it is returned the way a scan is,
 * as a RESULT_OK with the extra rxpharmacy.barcode.extra.EXTRA_BARCODE. The scan map and location
 * extras that callers pass are not needed to read a typed number.
 */
public class BarcodeCaptureActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);
        final EditText input = (EditText) findViewById(R.id.barcode_input);
        findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String barcode = input.getText().toString().trim();
                if (TextUtils.isEmpty(barcode)) {
                    input.setError(getString(R.string.rx_number_missing));
                    return;
                }
                setResult(Activity.RESULT_OK, new Intent().putExtra("rxpharmacy.barcode.extra.EXTRA_BARCODE", barcode));
                finish();
            }
        });
    }
}
