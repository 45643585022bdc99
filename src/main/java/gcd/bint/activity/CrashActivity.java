/*
 * Records a crash handed over through the launching intent. It writes the device info and the
 * "STACK_TRACE" extra to crash.log in the first "logs" external files directory, replacing any
 * earlier contents, then passes both strings to ReleaseTree.send with finish as the callback.
 */
package gcd.bint.activity;

import android.app.Activity;
import android.os.Bundle;

import gcd.bint.util.Common;
import gcd.bint.util.log.ReleaseTree;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import timber.log.Timber;

public class CrashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String stackTrace = getIntent().getStringExtra("STACK_TRACE");
        String deviceInfo = Common.deviceInfo();

        try {
            File logRoot = getExternalFilesDirs("logs")[0];
            if (!logRoot.exists() && logRoot.mkdirs())
                Timber.i("Create logs dir: %s", logRoot.getAbsolutePath());
            File log = new File(logRoot, "crash.log");
            if (!log.exists() && log.createNewFile())
                Timber.i("Create logs file: %s", log.getAbsolutePath());
            try (OutputStream outputStream = new FileOutputStream(log, false)) {
                outputStream.write((deviceInfo + "\nStackTrace: " + stackTrace).getBytes());
            }
            // An IOException while creating or writing the file skips this call, so finish is
            // never handed over and the activity is not closed here.
            ReleaseTree.send(deviceInfo, stackTrace, this::finish);
        } catch (IOException e) {
            Timber.e(e);
        }
    }
}
