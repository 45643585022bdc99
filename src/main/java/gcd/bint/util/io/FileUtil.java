/*
 * Turns a Storage Access Framework tree URI into a filesystem path. The tree's document ID is
 * split at ":" into a volume ID and a path inside the volume. The volume ID is mapped to a mount
 * path by asking StorageManager for its volumes through reflection, and the two parts are joined
 * with exactly one separator. Example: if the primary volume is mounted at /storage/emulated/0,
 * the ID primary:Download/x yields /storage/emulated/0/Download/x.
 */
package gcd.bint.util.io;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import gcd.bint.App;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

public final class FileUtil {

    private static final String PRIMARY_VOLUME_NAME = "primary";

    public static String getFullPathFromTreeUri(Context context, final Uri treeUri) {
        if (treeUri == null) {
            return null;
        }
        // An unknown or unresolvable volume yields the root separator instead of null; only a null
        // URI returns null.
        String volumePath = getVolumePath(getVolumeIdFromTreeUri(treeUri), context);
        if (volumePath == null) {
            return File.separator;
        }
        if (volumePath.endsWith(File.separator)) {
            volumePath = volumePath.substring(0, volumePath.length() - 1);
        }
        String documentPathFromTreeUri = getDocumentPathFromTreeUri(treeUri);
        // Trailing separators are trimmed from both parts so the join adds exactly one. A document
        // ID of primary: ends up with an empty path, so the volume root is returned.
        if (documentPathFromTreeUri.endsWith(File.separator)) {
            documentPathFromTreeUri =
                    documentPathFromTreeUri.substring(0, documentPathFromTreeUri.length() - 1);
        }
        if (documentPathFromTreeUri.length() > 0) {
            if (documentPathFromTreeUri.startsWith(File.separator)) {
                return volumePath + documentPathFromTreeUri;
            } else {
                return volumePath + File.separator + documentPathFromTreeUri;
            }
        }
        return volumePath;
    }

    private static String getVolumePath(final String volumeId, Context context) {
        try {
            // StorageVolume methods are hidden API, so they are looked up by reflection
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = App.getInstance().STORAGE_MANAGER.getClass().getMethod("getVolumeList");
            Method getUuid = storageVolumeClazz.getMethod("getUuid");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
            Object result = getVolumeList.invoke(App.getInstance().STORAGE_MANAGER);

            final int length = Array.getLength(result);
            // The primary volume is matched by the fixed name rather than by UUID, and any other
            // volume needs a UUID equal to the ID. A reflection failure returns null, the same as
            // an ID with no match.
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String uuid = (String) getUuid.invoke(storageVolumeElement);
                Boolean primary = (Boolean) isPrimary.invoke(storageVolumeElement);

                // primary volume?
                if (primary && PRIMARY_VOLUME_NAME.equals(volumeId)) {
                    return (String) getPath.invoke(storageVolumeElement);
                }

                // other volumes?
                if (uuid != null) {
                    if (uuid.equals(volumeId)) {
                        return (String) getPath.invoke(storageVolumeElement);
                    }
                }
            }

            // not found.
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    private static String getVolumeIdFromTreeUri(final Uri treeUri) {
        final String docId = DocumentsContract.getTreeDocumentId(treeUri);
        // The ID is the text before the first colon. A document ID made only of colons splits into
        // no parts, returns null, and then matches no volume.
        final String[] parts = docId.split(":");
        if (parts.length > 0) {
            return parts[0];
        } else {
            return null;
        }
    }

    private static String getDocumentPathFromTreeUri(final Uri treeUri) {
        final String docId = DocumentsContract.getTreeDocumentId(treeUri);
        // Only the text between the first and second colon is used; an ID with nothing after the
        // colon gives the root separator.
        final String[] parts = docId.split(":");
        if (parts.length >= 2) {
            if (parts[1] != null) {
                return parts[1];
            } else {
                return File.separator;
            }
        } else {
            return File.separator;
        }
    }

}
