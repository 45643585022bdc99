/*
 * Runs a mod archive install or restore on its own thread, started as soon as the object is built.
 * run picks install or restore from the action code, and both go through ZipFileOperations, which
 * reports success to the listener's finish. Per-entry work lives in fileOperations. Plain files
 * handle internal storage, and document URIs under a tree URI handle external storage. Before
 * overwriting, an existing .dvpl file is renamed with a ".original" suffix, and a restore renames
 * it back. For external deletion the entries are first collected in reversed, then deleted and
 * restored in one pass. The static helpers delete files, check document existence, prune empty
 * folders and log a document tree.
 */
package gcd.bint.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import gcd.bint.util.io.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

import timber.log.Timber;

public class ModInstaller extends Thread
{
    /**
     * finish is called after a successful operation and error with one of the ERROR_ codes below.
     */
    public interface Listener
    {
        void finish();
        void error(int err, Throwable e);
        void needTreeUriPermission();
        void conflict(HashMap<String, JSONObject> conflicts);
        void progress(int progress, int max, boolean backup, String name);
    }
    
    /**
     * Action codes are 1 and 2. Any other action makes run do nothing, and the listener is never
     * called.
     */
    public static final int
        PROCESS_WRITE = 1,
        PROCESS_DELETE = 2,
        ERROR_UNKNOWN_ERROR = 0,
        ERROR_FILE_AS_ZIP_ARCHIVE_FOR_INSTALLATION_NOT_EXISTS = 1,
        ERROR_FILE_AS_ZIP_ARCHIVE_FOR_DEINSTALLATION_NOT_EXISTS = 2,
        ERROR_FILE_AS_ZIP_ARCHIVE_FOR_INSTALLATION_IS_NOT_ZIP_ARCHIVE  =3,
        ERROR_TARGET_UNPAKING_PATH_NOT_EXISTS  =4,
        ERROR_TARGET_UNPAKING_PATH_NOT_DIRECTORY  =5;
    
    public static boolean CONFLICTED_FILES_IS_ALLOWED = false;
    /**
     * Appended to a .dvpl name to form its backup, for example "a.dvpl" becomes "a.dvpl.original".
     */
    private final String BACKUP_SUFFIX = ".original";
    /**
     * Each entry in reversed is a triple: the target File, its DocumentFile and the DocumentFile
     * of its backup. The triples are added during external deletion and replayed by
     * ZipFileOperations.
     */
    private ArrayList<Object[]> reversed = new ArrayList<>(), backups = new ArrayList<>();
    
    private Context context;
   
    private int ACTION;
    private File ARCHIVE;
    private String TARGET_PATH;
    
    private boolean isRunning;
    
    /**
     * Copied from IO at construction, so one run uses the values current at that moment.
     */
    private String
        PATH_EXTERNAL_STORAGE,
        PATH_INTERNAL_STORAGE;
    
    private Uri TREE_URI_EXTERNAL_STORAGE;
    private Listener listener;
    
    /**
     * All fields are assigned before start(); starting earlier could let run read null fields.
     */
    public ModInstaller(Context context, int action, File archive, String targetPath, Listener listener)
    {
        this.context = context;
        this.ACTION = action;
        this.ARCHIVE = archive;
        this.TARGET_PATH = targetPath;
        this.listener = listener;
        this.PATH_INTERNAL_STORAGE = IO.PATH_INTERNAL_STORAGE;
        this.PATH_EXTERNAL_STORAGE = IO.PATH_EXTERNAL_STORAGE;
        if (!isRunning){
            isRunning = true;
            start();
        }
    }
    
    @Override
    public void run()
    {
        switch (ACTION)
        {
            case PROCESS_WRITE:
                install();
                break;
            case PROCESS_DELETE:
                restore();
                break;
        }
    }
    
    /**
     * finish is reported only when ZipFileOperations returns true; on failure the listener gets
     * error instead.
     */
    private void install(){
        if (ZipFileOperations(PROCESS_WRITE, ARCHIVE))
            this.listener.finish();
    }
    
    private void restore(){
        if (ZipFileOperations(PROCESS_DELETE, ARCHIVE))
            listener.finish();
    }
    
    /**
     * Returns false after reporting an I/O failure to the listener's error().
     */
    private boolean ZipFileOperations(int action, File resFile)
    {
        ZipInputStream zipInputStream = null;
        boolean done = false;
        // done becomes true only when no IOException occurs; the stream is closed either way.
        try {
            zipInputStream = new ZipInputStream(new FileInputStream(resFile));
            // Deferred document deletion applies only on API 23+, for a restore whose target lies
            // under external storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && action == PROCESS_DELETE && PATH_EXTERNAL_STORAGE != null && TARGET_PATH.startsWith(PATH_EXTERNAL_STORAGE))
            {
                // Deepest entries first, so directories are emptied before they are checked
                Collections.reverse(reversed);
                for (Object[] obj : reversed)
                {
                    File file = (File) obj[0];
                    DocumentFile document = (DocumentFile) obj[1];
                    DocumentFile documentOriginal = (DocumentFile) obj[2];
    
                    // A directory that still holds files is kept, because DocumentsContract would
                    // delete it with its contents.
                    if (file.isDirectory() && file.listFiles().length != 0)
                        continue;
                    
                    Timber.d("Delete document: (" + DocumentsContract.deleteDocument(context.getContentResolver(), document.getUri()) + ") " + document.getUri().toString());
                    // Restores the backup name by removing the suffix, so "a.dvpl.original"
                    // becomes "a.dvpl".
                    if (documentOriginal != null && documentOriginal.exists() && documentOriginal.getName() != null)
                        DocumentsContract.renameDocument(context.getContentResolver(), documentOriginal.getUri(), documentOriginal.getName().replace(BACKUP_SUFFIX, ""));
                }
                // Cleared so that a later restore does not replay the same documents.
                reversed.clear();
            }
            done = true;
        } catch (IOException e) {
            Timber.e(e);
            listener.error(ERROR_UNKNOWN_ERROR, e);
        } finally {
            if (zipInputStream != null)
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    Timber.e(e);
                }
        }
        // Reset on both success and failure.
        isRunning = false;
        return done;
    }
    
    private void fileOperations(int action, ZipInputStream zipInputStream, ZipEntry zipEntry, File targetFile, boolean append) 
    throws IOException
    {
        OutputStream output = null;
        
        // For "a.dvpl", fileDVPL is the target itself and fileOriginal is "a.dvpl.original". For
        // "a.tex", fileDVPL is "a.tex.dvpl" and fileOriginal is "a.tex.dvpl.original".
        boolean isDVPL = MimeTypeMap.getFileExtensionFromUrl(targetFile.getName()).equalsIgnoreCase("dvpl");
        File
            fileDVPL = isDVPL ? targetFile : new File( targetFile.getAbsolutePath() + ".dvpl"),
            fileOriginal = new File( fileDVPL.getAbsolutePath() + BACKUP_SUFFIX);
        
        // Internal storage is checked first, so a target matching both prefixes is handled with
        // plain files.
        if (TARGET_PATH.startsWith(PATH_INTERNAL_STORAGE))
        {
            //Internal Storage
            if (zipEntry.isDirectory())
            {
                switch (action)
                {
                    case PROCESS_WRITE:
                        if (!targetFile.exists())
                            targetFile.mkdirs();
                        break;
                    case PROCESS_DELETE:
                        // File.delete fails on a non-empty directory, so only empty folders are
                        // removed, and their empty ancestors after them.
                        if (targetFile.exists() && targetFile.delete())
                            deleteFileParents(targetFile);
                        break;
                }
                // Directory entries carry no data, so no stream is opened and nothing is copied.
                return;
            }
            switch (action)
            {
                case PROCESS_WRITE:
                    // The existing file is moved aside as the backup before the new content
                    // replaces it.
                    if (fileDVPL.exists() && fileDVPL.renameTo(fileOriginal))
                        Timber.d("File: %s renameTo: %s", fileDVPL.getAbsolutePath(), fileOriginal.getAbsolutePath());
                    
                    // append false truncates any existing file at this path.
                    output = new FileOutputStream(targetFile, false);
                    if (!targetFile.exists())
                        ;
                    break;
                case PROCESS_DELETE:
                    // The entry's file is removed first, then the backup is renamed back into
                    // place.
                    if (targetFile.exists() && targetFile.delete())
                        deleteFileParents(targetFile);
                    if (fileOriginal.exists() && fileOriginal.renameTo(fileDVPL))
                        Timber.d("File: %s renameTo: %s", fileOriginal.getAbsolutePath(), fileDVPL.getAbsolutePath());
                    break;
            }
        } else if (PATH_EXTERNAL_STORAGE != null && TARGET_PATH.startsWith(PATH_EXTERNAL_STORAGE)){
            //External Storage
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // Every document operation below resolves IDs against this tree; if no tree
                // document is available, the entry is skipped without any error being reported.
                DocumentFile treeDocument = DocumentFile.fromTreeUri( context, TREE_URI_EXTERNAL_STORAGE);
                
                if (treeDocument == null)
                    return;
                
                // IDs are the tree's root ID plus the path below PATH_EXTERNAL_STORAGE. With root
                // ID T and a target at PATH_EXTERNAL_STORAGE + "/Mods/a.tex", the parent is T +
                // "/Mods", the current ID is T + "/Mods/a.tex.dvpl", the original is T +
                // "/Mods/a.tex.dvpl.original" and the source is T + "/Mods/a.tex".
                String
                    documentID_parent = DocumentsContract.getTreeDocumentId(treeDocument.getUri()) + targetFile.getParentFile().getAbsolutePath().substring(PATH_EXTERNAL_STORAGE.length()),
                    documentID       = DocumentsContract.getTreeDocumentId(treeDocument.getUri()) + targetFile.getAbsolutePath().substring(PATH_EXTERNAL_STORAGE.length()) + (isDVPL ? "" : ".dvpl"),
                    documentID_original  = documentID + BACKUP_SUFFIX,
                    documentSourceID = DocumentsContract.getTreeDocumentId(treeDocument.getUri()) + targetFile.getAbsolutePath().substring(PATH_EXTERNAL_STORAGE.length());
                    
                Uri
                    documentUri_parent = DocumentsContract.buildDocumentUriUsingTree(treeDocument.getUri(), documentID_parent),
                    documentUri_current_original  = DocumentsContract.buildDocumentUriUsingTree(treeDocument.getUri(), documentID_original),
                    documentUri_current  = DocumentsContract.buildDocumentUriUsingTree(treeDocument.getUri(), documentID),
                    documentSourceUri = DocumentsContract.buildDocumentUriUsingTree(treeDocument.getUri(), documentSourceID);
                    
                DocumentFile document = DocumentFile.fromSingleUri(context, documentSourceUri); // source
                DocumentFile old_document_original = DocumentFile.fromSingleUri(context, documentUri_current_original);
                switch (action)
                {
                    case PROCESS_WRITE:
                        if (!zipEntry.isDirectory())
                        {
                            if (fileDVPL.exists())
                            {
                            
                                // renameDocument takes a display name, so only the backup file's
                                // name is passed, not a path.
                                DocumentsContract.renameDocument(context.getContentResolver(), documentUri_current, fileOriginal.getName());
                            }
    
                            // Writes go to the existing source document. If the file is missing, a
                            // new document is created under the parent, with the file extension
                            // passed as the MIME type argument.
                            Uri outputUri = documentSourceUri;
                            if (!targetFile.exists())
                            {
                                outputUri = DocumentsContract.createDocument(
                                    context.getContentResolver(),
                                    documentUri_parent,
                                    MimeTypeMap.getFileExtensionFromUrl(targetFile.getName()),
                                    targetFile.getName()
                                );
                            }
                            // Mode "wa" appends and "w" overwrites.
                            output = context.getContentResolver().openOutputStream(outputUri, append ? "wa" : "w");
                        } else if (!targetFile.exists())
                            DocumentsContract.createDocument(context.getContentResolver(),
                                documentUri_parent,
                                DocumentsContract.Document.MIME_TYPE_DIR,
                                targetFile.getName() );
                    break;
                    case PROCESS_DELETE:
    
                        // Nothing is deleted here; the triple is recorded for the reverse-order
                        // pass in ZipFileOperations.
                        if (document != null) {
                        
                            reversed.add(new Object[]{
                                targetFile,
                                document, // target
                                old_document_original
                            });
                        }
                       
                }
            }
        }
        
        // Copies the rest of the current zip entry in 4 KiB chunks. read returns -1 at the end of
        // the entry, which ends the loop.
        if (output   != null) {
            byte[] bytes = new byte[1024 * 4];
            int length;
            while ((length = zipInputStream.read(bytes)) > 0)
                output.write(bytes, 0, length);
            output.close();
        }
    }
  
    //Robust function to delete all files under a folder
    public static void deleteFiles(Context context, File file)
    {
        // Walks the folder recursively, emptying it but leaving the folders themselves. Any
        // exception, such as listFiles returning null, silently ends the walk.
        try
        {
            for (File child : file.listFiles()){
                if (child.isFile())
                {
                    ContentResolver contentResolver = context.getContentResolver();
                    String path;
                    try {
                        path = child.getCanonicalPath();
                    } catch (IOException e) {
                        path = child.getAbsolutePath();
                    }
                    // The MediaStore row is removed first by canonical path. If no row matched, it
                    // is retried with the absolute path when that differs.
                    Uri uri = MediaStore.Files.getContentUri("external");
                    if (contentResolver.delete(
                        uri,
                        MediaStore.MediaColumns.DATA + "=?", new String[]{path}
                    ) == 0) {
                        String absolutePath = child.getAbsolutePath();
                        if (!absolutePath.equals(path)) {
                            contentResolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{absolutePath});
                        }
                    }
                    // Deletion is retried through the canonical file and finally through the app's
                    // private files by name, each step only if the file still exists.
                    if (child.exists())
                    {
                        child.delete();
                        if (child.exists())
                        {
                            try
                            {
                                child.getCanonicalFile().delete();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (child.exists())
                                context.deleteFile(child.getName());
                        }
                    }
                }
                else
                    deleteFiles(context, child);
            }
        } catch (Exception e) {}
    }
    
    /**
     * A null cursor, an empty result or any query exception all give false.
     */
    public static boolean exists(ContentResolver cr , Uri uri)
    {
        try (Cursor c = cr.query(uri, new String[]{ DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null))
        {
            return (c != null) && (c.getCount() > 0);
        } catch (Exception e) {
            Timber.w("Failed query: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Cuts the URI path at its last "/", so "/a/b/c" gives "/a/b". A path without "/" makes
     * substring throw.
     */
    public static DocumentFile getDocumentFileParent( DocumentFile file)
    {
        final String dirtyPath = file.getUri().getPath();
        String cleanPath = dirtyPath.substring(0, dirtyPath.lastIndexOf("/"));
        return DocumentFile.fromFile(new File(cleanPath));
    }
    
    // Removes empty parent directories going upwards
    private static void deleteFileParents(File file)
    {
        // Deleting "/a/b/c/f" when c is empty and b holds other files removes c and stops at b. A
        // parent that is not a directory is deleted and the climb continues.
        while (true) {
            file = file.getParentFile();
            if (file == null)
                break;
            
            if (file.isDirectory() && file.listFiles().length > 0)
                return;
            
            file.delete();
        }
    }
    
    /**
     * Same upward pruning as deleteFileParents, applied to documents.
     */
    private static void deleteDocumentFileParents(DocumentFile document)
    {
        while (true) {
            document = document.getParentFile();
            if (document == null)
                break;
            
            if (document.isDirectory() && document.listFiles().length > 0)
                return;
            
            document.delete();
        }
    }
    
    /**
     * Logs every document in the tree, level by level, and does not change anything.
     */
    private void traverseDirectoryEntries(ContentResolver cr, Uri treeUri)
    {
        // The queue starts with the child listing of the tree's root document.
        Uri documentsTree = DocumentsContract.buildChildDocumentsUriUsingTree(
            treeUri,
            DocumentsContract.getTreeDocumentId(treeUri)
        );
        
        // See DocumentsProvider#COLUMN_* for details on what metadata can be queried via the Document API
        String[] DOCUMENTS_PROJECTION = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        };
        
        // Breadth-first, queue <Uri>
        List<Uri> queue = new LinkedList<Uri>();
        queue.add(documentsTree);
       
        String docId, name, mime;
        while (!queue.isEmpty()) {
            Uri childUri = queue.remove(0);
            Timber.d("Childs Uri: %s", childUri.toString());
            
            try (Cursor c = cr.query(childUri, DOCUMENTS_PROJECTION, null, null, null))
            {
                while ((c != null) && c.moveToNext()) {
                    // This Document ID is unique per DocumentsProvider
                    docId = c.getString(0);
                    // Human readable name
                    name = c.getString(1);
                    // Document MIME type: vnd.android.document/directory for folders
                    mime = c.getString(2);
                    
                    StringBuilder sb = new StringBuilder();
                    sb.append("\n");
                    sb.append("Document:\n");
                    sb.append("ID: ").append(docId).append(";\n");
                    sb.append("NAME: ").append(name).append(";\n");
                    sb.append("MIME: ").append(mime);
                    sb.append("\n");
                    Timber.d(sb.toString());
                    
                    // Built as a children URI, so queuing it lists that folder's contents.
                    Uri docUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId);
                    
                    // Queue subdirectories for scanning
                    if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime))
                        queue.add(docUri);
                    
                }
            }
        }
    }
    
    /**
     * Only clears isRunning; the thread is not interrupted.
     */
    public void cancel(){
        isRunning = false;
    }
}
