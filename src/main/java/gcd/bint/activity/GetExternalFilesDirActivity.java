/*
 * Finds a directory through Common.getWoTBExternalFilesDir, first under internal storage and, if
 * nothing is found there, under external storage. Each root is read only after PermissionActivity
 * grants access to it. Every result set here uses RESULT_OK and carries a Status under "status".
 * Only OK adds the caller's "action", the found "dir" and the grant's "tree". A refused permission
 * finishes without setting a result.
 */
package gcd.bint.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import gcd.bint.util.Common;
import gcd.bint.util.io.IO;

import java.io.File;
import java.util.Objects;

import timber.log.Timber;

public class GetExternalFilesDirActivity extends AppCompatActivity {

    /**
     * Outcomes reported under the "status" extra.
     */
    public enum Status {
        GAME_NOT_INSTALLED,
        OK,
        NOT_FOUND
    }

    /**
     * The caller's "action" extra, -1 when absent, sent back unchanged with an OK status.
     */
    private int action;

    private final int REQUEST_CODE_READ_WRITE_PERMISSION_INTERNAL_STORAGE = 1;
    private final int REQUEST_CODE_READ_WRITE_PERMISSION_EXTERNAL_STORAGE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Common.fullScreenNoTitle(this);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        action = getIntent().getIntExtra("action", -1);

        // Permission for the internal root is requested only when Common.checkWoTBInstalled is
        // true. Otherwise the activity finishes at once with GAME_NOT_INSTALLED.
        if (Common.checkWoTBInstalled())
            startActivityForResult(new Intent(this, PermissionActivity.class).putExtra("path", IO.PATH_INTERNAL_STORAGE), REQUEST_CODE_READ_WRITE_PERMISSION_INTERNAL_STORAGE);
        else {
            setResult(RESULT_OK, new Intent().putExtra("status", Status.GAME_NOT_INSTALLED));
            finish();
        }
    }

    private void result(File dir, Uri tree) {
        setResult(RESULT_OK, new Intent().putExtra("tree", tree).putExtra("unpackTo", dir));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Uri tree;

        switch (requestCode) {

            case REQUEST_CODE_READ_WRITE_PERMISSION_EXTERNAL_STORAGE:
                // Finishing without setResult gives the caller the default cancelled result and no
                // Status.
                if (resultCode != RESULT_OK) {
                    Timber.w("resultCode[%d] != Activity.RESULT_OK[%d]", resultCode, RESULT_OK);
                    finish();
                    break;
                }

                Timber.d("REQUEST_CODE_READ_WRITE_PERMISSION_EXTERNAL_STORAGE");

                // An OK result with no data Intent throws here.
                tree = Objects.requireNonNull(data).getParcelableExtra("tree");

                File dir1 = Common.getWoTBExternalFilesDir(IO.PATH_EXTERNAL_STORAGE);
                // The internal root has already failed here.
                if (dir1 == null)
                    setResult(RESULT_OK, new Intent().putExtra("status", Status.NOT_FOUND));
                else
                    setResult(RESULT_OK, new Intent().putExtra("status", Status.OK).putExtra("action", action).putExtra("dir", dir1).putExtra("tree", tree));
                finish();
                break;

            case REQUEST_CODE_READ_WRITE_PERMISSION_INTERNAL_STORAGE:
                // Same refusal handling as for the external root: finish with no result set.
                if (resultCode != RESULT_OK) {
                    Timber.w("resultCode[%d] != Activity.RESULT_OK[%d]", resultCode, RESULT_OK);
                    finish();
                    break;
                }

                Timber.i("REQUEST_CODE_READ_WRITE_PERMISSION_INTERNAL_STORAGE");

                tree = Objects.requireNonNull(data).getParcelableExtra("tree");

                File dir = Common.getWoTBExternalFilesDir(IO.PATH_INTERNAL_STORAGE);
                // Internal root has no directory, so the external root is tried next under its own
                // permission request; without one the directory is not found.
                if (dir == null) {
                    if (IO.PATH_EXTERNAL_STORAGE != null)
                        startActivityForResult(new Intent(this, PermissionActivity.class).putExtra("path", IO.PATH_EXTERNAL_STORAGE), REQUEST_CODE_READ_WRITE_PERMISSION_EXTERNAL_STORAGE);
                    else {
                        setResult(RESULT_OK, new Intent().putExtra("status", Status.NOT_FOUND));
                        finish();
                    }
                } else {
                    // The directory was found under internal storage, so external storage is never
                    // asked for.
                    setResult(RESULT_OK, new Intent().putExtra("status", Status.OK).putExtra("action", action).putExtra("dir", dir).putExtra("tree", tree));
                    finish();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
