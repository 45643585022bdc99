/*
 * Shows the scan_test_activity layout full screen without a title bar; it has no behaviour beyond
 * inflating that layout.
 */
package gcd.bint.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import gcd.bint.R;
import gcd.bint.util.Common;

public class ScanTestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Common.fullScreenNoTitle(this);
        setContentView(R.layout.scan_test_activity);
    }
}
