/*
 * Gets storage access for the path passed in the "path" extra and returns it to the caller as an
 * activity result. If write permission is missing, a warning dialog leads to the runtime
 * permission request. Once it is granted, a path on the removable SD card also needs a persisted
 * document-tree grant. That grant is read back from the URI saved in DB.main(), or else requested
 * through the system folder picker. A picked tree is kept only if it holds an "Android" folder,
 * and is then stored under a per-storage key. Each route ends in finish(), with RESULT_OK carrying
 * the tree URI (or null) in the "tree" extra, or with RESULT_CANCELED.
 */
package gcd.bint.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;

import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.util.Action;
import gcd.bint.util.Common;
import gcd.bint.util.DB;
import gcd.bint.util.io.IO;
import gcd.bint.view.Dialog;

import java.util.Objects;

import timber.log.Timber;

public class PermissionActivity extends AppCompatActivity {
    private Dialog mDialog;
    /**
     * Set once in onCreate and read again in the permission and picker callbacks to choose between
     * the tree-URI route and an immediate result.
     */
    private boolean isExternalSdCard;
    private final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 0;
    /**
     * The tree request code decides the key the picked URI is saved under:
     * "tree_uri_internal_storage" for this code, "tree_uri_external_storage" for the next.
     */
    private final int REQUEST_CODE_TREE_URI_INTERNAL = 1;
    private final int REQUEST_CODE_TREE_URI_EXTERNAL = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Common.fullScreenNoTitle(this);
        if(getSupportActionBar() != null) getSupportActionBar().hide();

        // The "path" extra is required; a caller that omits it makes onCreate throw a
        // NullPointerException.
        String path = Objects.requireNonNull(getIntent().getStringExtra("path"));
        String pathExternalSdCard = IO.Storage.getExternalStoragePath();
        // Prefix match against the removable card's root, e.g. root "/storage/1A2B" and path
        // "/storage/1A2B/Games" gives true; with no card the root is null and the path counts as
        // internal.
        isExternalSdCard = pathExternalSdCard != null && path.startsWith(pathExternalSdCard);

        if(!Common.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            mDialog = new Dialog(this);
            mDialog.type(Dialog.Type.WARNING)
                    .canceledOnTouchOutside(false)
                    .title(getString(R.string.dialog_read_and_write_permission_title))
                    .message(getString(R.string.dialog_read_and_write_permission_message))
                    .negative(getString(R.string.cancel), dialog -> {
                        mDialog.hide();
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }).positive(getString(R.string.grant), dialog -> {
                        mDialog.hide();
                        // The answer arrives asynchronously in onRequestPermissionsResult under
                        // REQUEST_CODE_WRITE_EXTERNAL_STORAGE.
                        ActivityCompat.requestPermissions(
                                this,
                                new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                                REQUEST_CODE_WRITE_EXTERNAL_STORAGE
                        );
                    }).show();

        } else {
            // Permission is already held, so the dialog is skipped and the same routing as after a
            // grant runs directly.
            if(isExternalSdCard)
                checkExternal();
            else
                resultOk(null);
        }
    }

    /**
     * Explains the folder-picker step before it opens; Continue runs the given action (the picker
     * launch), and Cancel ends with RESULT_CANCELED.
     */
    private void dialogTreeUriPermission(Action action) {
        mDialog = new Dialog(this);
        mDialog.canceledOnTouchOutside(false)
                .title(getString(R.string.dialog_tree_uri_permission_title))
                .message(getString(R.string.dialog_tree_uri_permission_message))
                .negative(getString(R.string.cancel), dialog -> {
                    mDialog.hide();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }).positive(getString(R.string._continue), dialog -> {
                    dialog.hide();
                    action.action();
                }).show();
    }

    /**
     * Shown when the picked folder is not a storage root; Try again runs the action, which in
     * onActivityResult reopens the explanation dialog and then the picker with the same request
     * code.
     */
    private void dialogSelectedTreeUriNotValid(Action action) {
        mDialog = new Dialog(this);
        mDialog.type(Dialog.Type.WARNING)
                .canceledOnTouchOutside(false)
                .title(getString(R.string.dialog_selected_tree_uri_not_valid_title))
                .message(getString(R.string.dialog_selected_tree_uri_not_valid_message))
                .negative(getString(R.string.cancel), dialog -> {
                    mDialog.hide();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }).positive(getString(R.string.try_again), dialog -> {
                    dialog.hide();
                    action.action();
                }).show();
    }

    private void checkExternal() {
        String key = isExternalSdCard ? "tree_uri_external_storage" : "tree_uri_internal_storage";
        // A missing key yields a null Uri, which is handed to IO.checkTreeUri like any other
        // stored value.
        Uri uriSdCard = DB.main().containsKey(key) ? Uri.parse(DB.main().getString(key, null)) : null;
        boolean isGranted = IO.checkTreeUri(this, uriSdCard);
        // A stored grant that still checks out is returned at once; otherwise the user is sent
        // through the explanation dialog to the picker.
        if(StaticVars.SDK_Q_AND_HIGHER || isExternalSdCard) {
            if (isGranted) {
                resultOk(uriSdCard);
            } else {
                dialogTreeUriPermission(() -> requestTreeUriPermission(StaticVars.SDK_Q_AND_HIGHER && !isExternalSdCard ?
                        REQUEST_CODE_TREE_URI_INTERNAL :
                        REQUEST_CODE_TREE_URI_EXTERNAL
                ));
            }
        }
    }

    /**
     * The extras are hints to the system document picker; the chosen tree comes back to
     * onActivityResult tagged with requestCode, which selects the storage key.
     */
    private void requestTreeUriPermission(int requestCode) {
        startActivityForResult(
                new Intent()
                        .setAction(Intent.ACTION_OPEN_DOCUMENT_TREE)
                        .putExtra("android.content.extra.SHOW_ADVANCED", true)
                        .putExtra("android.content.extra.FANCY", true)
                        .putExtra("android.content.extra.SHOW_FILESIZE", true),
                requestCode
        );
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only this activity's own request code is handled; other codes go straight to super.
        if(requestCode == REQUEST_CODE_WRITE_EXTERNAL_STORAGE) {
            // Empty result arrays mean the request was interrupted; finishing without setResult
            // leaves the caller with the default RESULT_CANCELED.
            if(permissions.length == 0) {
                Timber.w("permissions.length == 0");
                finish();
                return;
            }
            if(grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Timber.w("requestCode=%d, grantResults[0](%d) != PackageManager.PERMISSION_GRANTED(%d)",
                        requestCode, grantResults[0], PackageManager.PERMISSION_GRANTED
                );
                finish();
                return;
            }
            Timber.i("----- Success granted permission on read and write! -----");
            if(isExternalSdCard)
                checkExternal();
            else
                resultOk(null);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both tree codes share one handler; the code itself is reused on retry and to pick the
        // storage key.
        if(requestCode == REQUEST_CODE_TREE_URI_INTERNAL || requestCode == REQUEST_CODE_TREE_URI_EXTERNAL) {
            if(resultCode != RESULT_OK) {
                Timber.w("requestCode=%d, resultCode: %d", requestCode, resultCode);
                finish();
                return;
            }
            if(data == null || data.getData() == null) {
                Timber.w("data == null || data.getData() == null");
                finish();
                return;
            }
            Uri uri = data.getData();
            DocumentFile root = DocumentFile.fromTreeUri(this, uri);
            if(root == null) {
                Timber.w("root is null");
                finish();
                return;
            }
            // A root without an "Android" folder is treated as a subfolder. Nothing is persisted,
            // and the user is offered another attempt.
            if(root.findFile("Android") == null) {
                Timber.w("Android folder not found. Current Tree Uri is not root dir.");
                dialogSelectedTreeUriNotValid(() -> {
                    dialogTreeUriPermission(() -> requestTreeUriPermission(requestCode));
                });
                return;
            }
            // The grant is made persistable so that later launches can pass the saved URI through
            // IO.checkTreeUri in checkExternal.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (requestCode == REQUEST_CODE_TREE_URI_INTERNAL) {
                DB.main().putString("tree_uri_internal_storage", uri.toString());
            } else if (requestCode == REQUEST_CODE_TREE_URI_EXTERNAL) {
                DB.main().putString("tree_uri_external_storage", uri.toString());
            }
            Timber.i("----- Success init Tree Uri! -----");
            resultOk(uri);
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * uri is null when write permission alone was enough; the caller reads it back as the "tree"
     * extra.
     */
    private void resultOk(Uri uri) {
        setResult(Activity.RESULT_OK, new Intent().putExtra("tree", uri));
        finish();
    }


    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

}
