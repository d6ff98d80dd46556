package com.ralbenex.mp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import com.ralbenex.player.DocumentUris;

import unnamed.Pair;

@SuppressWarnings({"unchecked", "WeakerAccess"})
@TargetApi(21)
public class FileUtil {

    public static FileUtil instance;

    public static final String[] NAME_PROJECTION = new String[] {
        Document.COLUMN_DOCUMENT_ID,
        Document.COLUMN_DISPLAY_NAME };

    public static final String[] MIME_PROJECTION = new String[] {
        Document.COLUMN_DOCUMENT_ID,
        Document.COLUMN_MIME_TYPE };


    public static class PathKey {
        public String path;
        public boolean treeBased;

        public PathKey(String path, boolean treeBased) {
            this.path = path;
            this.treeBased = treeBased;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (!(obj instanceof PathKey)) return false;
            return path.equals(((PathKey) obj).path) &&
                treeBased == ((PathKey) obj).treeBased;
        }

        @Override
        public int hashCode() {
            // Equal keys give equal hashes, as equals requires.
            return path.hashCode() | (treeBased ? 1 : 0);
        }
    }

    public static class FileItem {
        public static final int TYPE_FILE = 1;
        public static final int TYPE_FOLDER = 2;
        public static final int TYPE_NONE = 0;

        public String name;
        public boolean directory;

        public FileItem(String name, boolean directory) {
            this.name = name;
            this.directory = directory;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (!(obj instanceof FileItem)) return false;
            return name.equals(((FileItem) obj).name) &&
                directory == ((FileItem) obj).directory;
        }

        @Override
        public int hashCode() {
            // Equal items give equal hashes, as equals requires.
            return name.hashCode() | (directory ? 1 : 0);
        }
    }


    public ArrayList<PathKey> pendingPaths = new ArrayList<>();
    public boolean busy = false;
    public HashSet<Uri> deniedUris = new HashSet<>();
    public ArrayList<Uri> grantedUris = new ArrayList<>();
    public ArrayList<Uri> requestedUris = new ArrayList<>();


    /**
     * Get volume id from specified tree based uri.
     *
     * @param uri Uri instance
     * @return volume id
     */
    public static String getVolumeId(Uri uri) {
        // For example a tree docId "primary:Music" gives "primary".
        String docId = DocumentsContract.getTreeDocumentId(uri);
        String[] split = docId.split(":");
        return (split.length > 0) ? split[0] : null;
    }

    /**
     * Get volume path from package {@link StorageManager} by id.
     *
     * @param context Context instance
     * @param volumeId required volume id or "primary" for the primary volume
     * @return volume path or null if not found
     */
    public static String getVolumePath(Context context, String volumeId) {
        // Uses reflection on StorageVolume; any failure returns null. getPath is only looked up
        // below API 30. Otherwise the primary volume falls back to "/storage/emulated/0" and other
        // volumes to "/storage/<uuid>".
        if (Build.VERSION.SDK_INT < 21) return null;
        try {
            StorageManager manager = (StorageManager) context.getSystemService(
                Context.STORAGE_SERVICE);
            Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = manager.getClass().getMethod("getVolumeList");
            Method getUuid = volumeClass.getMethod("getUuid");
            Method getPath;
            if (Build.VERSION.SDK_INT < 30) {
                try {
                    getPath = volumeClass.getMethod("getPath");
                } catch (Throwable e) {
                    getPath = null;
                }
            } else {
                getPath = null;
            }
            Method isPrimary = volumeClass.getMethod("isPrimary");
            Object result = getVolumeList.invoke(manager);
            int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolume = Array.get(result, i);
                String uuid = (String) getUuid.invoke(storageVolume);
                //noinspection RedundantCast
                if ((Boolean) isPrimary.invoke(storageVolume) &&
                    "primary".equals(volumeId)) {
                    if (getPath != null) {
                        return (String) getPath.invoke(storageVolume);
                    }
                    return "/storage/emulated/0";
                }
                if (uuid != null && uuid.equals(volumeId)) {
                    if (getPath != null) {
                        return (String) getPath.invoke(storageVolume);
                    }
                    return "/storage/" + volumeId;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean hasPermission(Context context, PathKey pathKey) {
        return getInstance().findPermission(context, pathKey) != null;
    }

    /**
     * @param uri Uri to check
     * @return true if it's tree based
     */
    public static boolean isTreeUri(Uri uri) {
        List<String> paths = uri.getPathSegments();
        // Needs "tree" as the first segment plus at least one more, the tree id.
        return paths.size() >= 2 && "tree".equals(paths.get(0));
    }

    /**
     * Create a file descriptor for specified path. The specified path should be
     * granted by {@link #requestPermission(NeutronMPService, Uri)}. If mode is
     * "w" it automatically creates a new file and returns a descriptor for it.
     *
     * @param service NeutronMPService to use
     * @param file File or content URI to get descriptor for
     * @param ignoreAccess On failure request access for the document itself
     *                     instead of its granted tree
     * @param mode File descriptor mode
     * @return ParcelFileDescriptor instance or null if failed
     */
    public static ParcelFileDescriptor openFileDescriptor(NeutronMPService service,
        PathKey file, boolean ignoreAccess, String mode) {
        if (!NeutronMP.atLeastApi21()) return null;
        ContentResolver r = service.getContentResolver();
        if (r == null) return null;
        // Get required document
        Pair<Uri, Uri> document;
        // Only the exact mode "w" creates a new file. Every other mode, "rw" included, needs an
        // existing document.
        if (mode.equals("w")) { // Writable new file
            document = createFile(service, file, mode, r);
        } else { // Get existing document
            document = resolveDocument(service, file, r);
        }
        if (document.first == null) return null;
        // Try to open descriptor in specified mode
        try {
            return r.openFileDescriptor(document.first, mode);
        } catch (Throwable e) {
            e.printStackTrace();
            // ignoreAccess asks for access to the document itself. Otherwise access to the tree it
            // was resolved through is asked for, and only when that tree is known.
            if (ignoreAccess) {
                handleSecurityException(service, document.first, e);
            } else if (document.second != null) {
                getInstance().onAccessDenied(service, document.second, e);
            }
            return null;
        }
    }

    /**
     * Open input stream for specified file
     *
     * @param file File path to open
     * @return Input stream object or null if failed
     */
    public static Pair<FileInputStream, File> openInputStream(String file) {
        File javaFile = null;
        FileInputStream inputStream;
        try {
            // For content uris the returned File is null. A failed open leaves the descriptor
            // null, so the stream constructor throws and null is returned.
            if (DocumentUris.isContentUri(file)) {
                ParcelFileDescriptor pfd = openFileDescriptor(NeutronMP.currentService(),
                    new PathKey(file, false), false, "r");
                inputStream = new FileInputStream(pfd.getFileDescriptor());
            } else {
                javaFile = new File(file);
                if (!javaFile.exists()) return null;
                inputStream = new FileInputStream(javaFile);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        return new Pair<>(inputStream, javaFile);
    }

    public static int detachFileDescriptor(NeutronMPService service, PathKey file, boolean ignoreAccess,
        String mode) {
        ParcelFileDescriptor pfd = openFileDescriptor(service, file, ignoreAccess, mode);
        if (pfd == null) return -1;
        try {
            // After detachFd the caller owns the raw descriptor and must close it. Closing the
            // wrapper afterwards does not close it. -1 means nothing was opened.
            int fd = pfd.detachFd();
            pfd.close();
            return fd;
        } catch (Throwable e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Convert unresolved uri with relative path ("..") to resolved normal uri.
     *
     * @param pathKey Path key to convert
     * @return Uri instance for specified file
     */
    public static Uri toDocumentUri(PathKey pathKey) {
        String file = pathKey.path;
        int pos = file.indexOf("../");
        if (pos < 0) return Uri.parse(file);
        pos = file.lastIndexOf(":", pos);
        if (pos < 0) return Uri.parse(file);
        String[] splits = file.substring(pos + 1).split("/");
        ArrayList<String> out = new ArrayList<>();
        for (String item : splits) {
            if ("..".equals(item)) {
                if (!out.isEmpty()) out.remove(out.size() - 1);
            } else {
                out.add(item);
            }
        }
        StringBuilder sb = new StringBuilder(file.substring(0, pos + 1));
        for (int i = 0; i < out.size(); i++) {
            if (i != 0) sb.append("/");
            sb.append(out.get(i));
        }
        return Uri.parse(sb.toString());
    }

    public static void releasePermission(NeutronMPService controlService, PathKey pathKey) {
        Pair<Uri, String> permission = getInstance().findPermission(controlService, pathKey);
        if (permission == null) return;
        try {
            controlService.getContentResolver().releasePersistableUriPermission(permission.first,
                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }
        getInstance().onPermissionReleased(controlService, pathKey, permission.first);
    }

    public static boolean renameFile(Context context, PathKey file, String newName) {
        if (!NeutronMP.atLeastApi21()) return false;
        ContentResolver r = context.getContentResolver();
        if (r == null) return false;
        Uri uri = resolveDocument(context, file, r).first;
        if (uri == null) return false;
        try {
            // Falls back to updating DISPLAY_NAME when the documents provider returns no new uri.
            Uri newUri = DocumentsContract.renameDocument(r, uri, newName);
            if (newUri != null) {
                return true;
            }
            ContentValues value = new ContentValues();
            value.put(MediaStore.MediaColumns.DISPLAY_NAME, newName);
            return r.update(uri, value, null, null) != 0;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Create a new empty file and return it's Uri.
     *
     * @param context Context instance
     * @param file Path to the file to be created.
     * @return new file's Uri and the permission Uri of its parent.
     */
    public static Pair<Uri, Uri> createFile(Context context, PathKey file, String mode, ContentResolver r) {
        // A path without "/" cannot be split, so it ends in the catch and yields (null, null). The
        // parent is resolved with the same treeBased flag.
        try {
            int pos = file.path.lastIndexOf("/");
            String parentPath = file.path.substring(0, pos);
            String fileName = file.path.substring(pos + 1);
            Pair<Uri, Uri> result = resolveDocument(context, new PathKey(parentPath,
                file.treeBased), r);
            Uri uri = DocumentsContract.createDocument(r, result.first, "application/octet-stream",
                fileName);
            return Pair.of(uri, result.second);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return Pair.of(null, null);
    }

    /**
     * Find document Uri for specified path inside a granted tree
     *
     * @param r ContentResolver instance
     * @param permission Granted files tree Uri and its base storage path
     * @param requested Requested path, used for relative paths calculations
     * @return Uri or null if specified path not exists
     */
    public static Uri findDocumentUri(ContentResolver r, Pair<Uri, String> permission,
        String requested) {
        // Walks from the tree root one path segment at a time, one child query per segment. With
        // requested "/storage/emulated/0/Music/Rock" and base "/storage/emulated/0" it looks up
        // "Music" and then "Rock". Once a segment is not found the result stays null.
        Uri u = DocumentsContract.buildDocumentUriUsingTree(permission.first,
            DocumentsContract.getTreeDocumentId(permission.first));
        if (!requested.equals(permission.second)) {
            String[] split = requested.substring(permission.second.length() + 1).split("\\/");
            for (int i = 0; i < split.length; ++i) {
                if (u == null) break;
                u = findChildUri(r, u, split[i]);
            }
        }
        return u;
    }

    // Asks for access only in the foreground, on API 26+, and only for SecurityExceptions.
    public static void handleSecurityException(NeutronMPService service, Uri uri, Throwable e) {
        if (service.isUiVisible() && NeutronMP.atLeastApi26() && e instanceof SecurityException) {
            getInstance().requestPermission(service, uri);
        }
    }

    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean deleteFile(Context context, PathKey file) {
        if (!NeutronMP.atLeastApi21()) return false;
        ContentResolver r = context.getContentResolver();
        if (r == null) return false;
        Uri uri = resolveDocument(context, file, r).first;
        if (uri == null) return false;
        try {
            // The plain resolver delete is tried only when deleteDocument reports false.
            return DocumentsContract.deleteDocument(r, uri) ||
                r.delete(uri, null, null) != 0;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Get relative path from tree based uri
     *
     * @param uri Uri to process
     * @return Relative path
     */
    public static String getTreeRelativePath(Uri uri) {
        // A tree docId "primary:Music/Rock" gives "Music/Rock". A volume root "primary:" has
        // nothing after the colon and gives File.separator.
        String path = Uri.decode(uri.toString());
        String docId = DocumentsContract.getTreeDocumentId(uri);
        path = path.substring(path.indexOf(docId));
        String[] split = path.split(":");
        return (split.length >= 2 && split[1] != null) ? split[1] : File.separator;
    }

    /**
     * Get file extension
     *
     * @param file File name to process
     * @return extension or null if missing
     */
    public static String getFileExtension(String file) {
        int pos = file.lastIndexOf('.');
        if (pos < 0) return null;
        return file.substring(pos + 1);
    }

    public static FileItem[] listFiles(NeutronMPService context, PathKey file) {
        ContentResolver r = context.getContentResolver();
        if (r == null) return null;
        Uri uri = resolveDocument(context, file, r).first;
        if (uri == null) return null;
        try {
            ArrayList<FileItem> files = queryChildren(r, uri);
            return files.toArray(new FileItem[files.size()]);
        } catch (Throwable e) {
            e.printStackTrace();
            handleSecurityException(context, uri, e);
        }
        return null;
    }

    /**
     * Check Uri type
     * @param context Context instance
     * @param file Uri file type
     * @return zero if none, 1 if file, 2 if folder
     */
    public static int getFileType(NeutronMPService context, PathKey file) {
        ContentResolver r = context.getContentResolver();
        if (r == null) return FileItem.TYPE_NONE;
        Uri uri = resolveDocument(context, file, r).first;
        if (uri == null) return FileItem.TYPE_NONE;
        try {
            int type;
            String mime = r.getType(uri);
            // A provider gives no type for a document it does not hold.
            if (mime == null) return FileItem.TYPE_NONE;
            if ("vnd.android.document/directory".equalsIgnoreCase(mime)) {
                type = FileItem.TYPE_FOLDER;
            } else {
                type = FileItem.TYPE_FILE;
            }
            // Only listed for its side effect: a denied listing asks for access. The result is
            // discarded.
            if (type == FileItem.TYPE_FOLDER && context.isUiVisible()) {
                // Listing the folder requests access if it is denied
                listFiles(context, file);
            }
            return type;
        } catch (Throwable e) {
            e.printStackTrace();
            handleSecurityException(context, uri, e);
        }
        return FileItem.TYPE_NONE;
    }

    // Keeps the part after the last '/' and then strips the rootId prefix. For example a child id
    // "primary:Music/Rock" gives "Rock", and "primary:Rock" under root "primary:" gives "Rock".
    public static String getChildName(Uri u, String rootId) {
        String path = u.getLastPathSegment();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.startsWith(rootId)) {
            return name.substring(rootId.length());
        }
        return name;
    }
    
    public static String stripExtension(String path) {
        int pos = path.lastIndexOf('.');
        // Unlike getFileExtension, a name without a dot gives "" rather than null.
        if (pos < 0) return "";
        return path.substring(0, pos);
    }

    // Joins the volume path and the tree path with exactly one separator. For example
    // "/storage/emulated/0/" plus "Music/" gives "/storage/emulated/0/Music". A volume-root tree
    // gives the bare volume path. Null if the volume cannot be found.
    public static String getFullPath(Context context, Uri uri) {
        // Only a tree based uri names a volume; any other content uri has no path here.
        if (uri == null || !isTreeUri(uri)) return null;
        String volume = getVolumeId(uri);
        String volumePath = getVolumePath(context, volume);
        if (volumePath == null) return null;
        if (volumePath.endsWith(File.separator)) {
            volumePath = volumePath.substring(0, volumePath.length() - 1);
        }
        String treeRelative = getTreeRelativePath(uri);
        if (treeRelative.endsWith(File.separator)) {
            treeRelative = treeRelative.substring(0, treeRelative.length() - 1);
        }
        if (treeRelative.length() > 0) {
            if (treeRelative.startsWith(File.separator)) {
                volumePath += treeRelative;
            } else {
                volumePath += File.separator + treeRelative;
            }
        }
        return volumePath;
    }

    /**
     * Resolve a file path or content uri to a document uri inside a granted
     * documents tree, used to perform operations with it later.
     *
     * @param context Context instance
     * @param pathKey Path to resolve
     * @param r ContentResolver instance
     * @return Document Uri (null if invalid) and the permission Uri it belongs to
     */
    public static Pair<Uri, Uri> resolveDocument(Context context, PathKey pathKey, ContentResolver r) {
        // The content branch never needs a stored grant to produce a result, while the path branch
        // returns (null, null) when no granted tree covers the path. In the content branch any
        // failure leaves the document null but may leave the permission set.
        String file = pathKey.path;
        Uri uri = null;
        Uri permission = null;
        if (file.startsWith("content://")) {
            try {
                // Try to glue document tree if referencing to the sub path
                Uri docUri = toDocumentUri(pathKey);
                Uri treeUri = (!isTreeUri(docUri)) ?
                    DocumentsContract.buildTreeDocumentUri(docUri.getAuthority(),
                    DocumentsContract.getDocumentId(docUri)) : docUri;
                Uri parentUri = getInstance().findParentPermission(treeUri);
                permission = DocumentsContract.buildDocumentUriUsingTree(parentUri,
                    DocumentsContract.getTreeDocumentId(parentUri));
                String relativePath = getRelativePathAfterId(DocumentsContract
                    .getDocumentId(permission), parentUri);
                uri = (relativePath.length() != 0) ? Uri.parse(permission.toString() +
                    Uri.encode(File.separator + relativePath)) :
                    Uri.parse(permission.toString());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            Pair<Uri, String> pair = getInstance().findPermission(context, pathKey);
            if (pair != null) {
                uri = findDocumentUri(r, pair, file);
                permission = pair.first;
            }
        }
        return Pair.of(uri, permission);
    }

    // Lazily created; static helpers share this one set of grant lists.
    public static FileUtil getInstance() {
        if (instance == null) {
            instance = new FileUtil();
        }
        return instance;
    }

    /**
     * Query a documents provider. From API 26 the query is passed as a Bundle, the form
     * a DocumentsProvider answers directly; below that the plain selection form is used.
     */
    public static Cursor queryDocuments(ContentResolver r, Uri uri, String[] projection) {
        if (NeutronMP.atLeastApi26()) {
            return r.query(uri, projection, (Bundle) null, null);
        }
        return r.query(uri, projection, null, null, null);
    }

    /**
     * @param u Uri tree document uri
     * @return All children documents
     */
    public static ArrayList<FileItem> queryChildren(ContentResolver r, Uri u) {
        ArrayList<FileItem> list = new ArrayList<>();
        Cursor c = null;
        try  {
            String rootId = DocumentsContract.getDocumentId(u);
            c = queryDocuments(r, DocumentsContract.buildChildDocumentsUriUsingTree(u,
                rootId), MIME_PROJECTION);
            // Column order follows MIME_PROJECTION. Query errors are not caught here and reach the
            // caller; the cursor is still closed.
            while (c.moveToNext()) {
                String id = c.getString(0);
                String mime = c.getString(1);
                Uri childUri = DocumentsContract.buildDocumentUriUsingTree(u, id);
                String name = getChildName(childUri, rootId);
                list.add(new FileItem(name, mime.equals(Document.MIME_TYPE_DIR)));
            }
        } finally {
            closeQuietly(c);
        }
        return list;
    }

    /**
     * @param parentDocumentId Parent document tree id
     * @param u Uri document tree uri
     * @return Relative path after parent document tree id
     */
    public static String getRelativePathAfterId(String parentDocumentId, Uri u) {
        String path = Uri.decode(u.toString());
        // The +1 skips the separator after the id. With id "primary:Music" and decoded uri
        // ".../primary:Music/Rock/a.mp3" this gives "Rock/a.mp3". With nothing after the id it
        // gives "".
        int pos = (path.indexOf(parentDocumentId) + parentDocumentId.length()) + 1;
        return (pos < path.length()) ? path.substring(pos) : "";
    }

    /**
     * Try to convert input file to a file Uri.
     *
     * @param context Context instance
     * @param file Content uri or file path
     * @return file Uri, or the content Uri if no file path was found
     */
    public static Uri getUri(Context context, String file) {
        // Try as Java file
        Uri uri = toFileUri(file);
        if (uri == null) {
            // Try as content URI
            if (!DocumentUris.isContentUri(file)) return null;
            uri = Uri.parse(file);
            if (uri == null) return null;
            // Try to get normal file path
            String path = getFullPath(context, uri);
            if (path != null) {
                uri = toFileUri(path);
            }
        }
        return uri;
    }

    /**
     * Find document from children by name.
     *
     * @param r ContentResolver instance
     * @param uri Tree root document Uri
     * @param name Child name to find
     * @return Child Uri or null if not found.
     */
    public static Uri findChildUri(ContentResolver r, Uri uri, String name) {
        Cursor c = null;
        try {
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri,
                DocumentsContract.getDocumentId(uri));
            c = queryDocuments(r, childrenUri, NAME_PROJECTION);
            while (c.moveToNext()) {
                // Column 1 is the display name and column 0 the document id, in NAME_PROJECTION
                // order. The first exact, case-sensitive name match wins.
                if (c.getString(1).contentEquals(name)) {
                    return DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0));
                }
            }
        } catch (Throwable e) {
            String message = "getUriFromBaseForName: failed query: " + e;
            e.printStackTrace();
        } finally {
            closeQuietly(c);
        }
        return null;
    }

    /**
     * Get Uri to java file from string path
     *
     * @param path Path to process
     * @return file Uri or null for content paths
     */
    public static Uri toFileUri(String path) {
        if (path.startsWith("content")) return null;
        String[] split = path.split(File.separator);
        String result = "file://";
        for (int i = 0; i < split.length; ++i) {
            if (i != 0) {
                 result += File.separator;
            }
            result += Uri.encode(split[i]);
        }
        return Uri.parse(result);
    }

    /**
     * Convert specified file to file path string
     *
     * @param context Context instance
     * @param file file item
     * @param finalResolve resolve a final document files path
     * @return path or null if failed
     */
    public static String getPathFromUri(Context context, Uri file, boolean finalResolve) {
        return finalResolve ? getFullPath(context, file) : Uri.decode(file.toString());
    }


    /**
     * Find the media store row of a file path or content uri.
     *
     * @param context Context instance
     * @param file File path or content uri
     * @return media store Uri of the file or null if not found
     */
    public static Uri findMediaUri(Context context, String file) {
        if (file == null) return null;
        String path = file;
        if (DocumentUris.isContentUri(file)) {
            Uri uri = Uri.parse(file);
            // A media store uri already names its row
            if (MediaStore.AUTHORITY.equals(uri.getAuthority())) return uri;
            path = getFullPath(context, uri);
            if (path == null) return null;
        }
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        Cursor c = null;
        try {
            c = context.getContentResolver().query(contentUri,
                new String[] { MediaStore.MediaColumns._ID },
                MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
            if (c != null && c.moveToFirst()) {
                return ContentUris.withAppendedId(contentUri, c.getLong(0));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeQuietly(c);
        }
        return null;
    }

    public void init(Context context) {
        loadPersistedPermissions(context);
    }

    public void loadPersistedPermissions(Context context) {
        // Seeds grantedUris from the grants the system keeps across restarts.
        if (!NeutronMP.atLeastApi19()) return;
        List<UriPermission> permissions;
        permissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission p : permissions) {
            // init runs on every core start; a grant already listed is not listed twice.
            if (!grantedUris.contains(p.getUri())) grantedUris.add(p.getUri());
        }
    }

    public void onPermissionReleased(NeutronMPService controlService, PathKey pathKey,
        Uri uri) {
        String path = pathKey.path;
        String message = "onReleasedPersistableUriPermission: uri path = " + path;
        grantedUris.remove(uri);
        NeutronMP.APPUserFolder(path, false, false);
    }

    // Only a newly granted uri is stored and announced. Pending paths are retried and the playlist
    // advances even when the uri was already granted.
    public void onPermissionTaken(NeutronMPService controlService, Uri uri) {
        NeutronMPService.UriQueue q = controlService.getUriQueue();
        String path = getPathFromUri(controlService, uri, false);
        String message = "onTakenPersistableUriPermission: uri path = " + path;
        deniedUris.remove(uri);
        if (!grantedUris.contains(uri)) {
            grantedUris.add(uri);
            NeutronMP.APPUserFolder(path, true, q != null);
        }
        processPendingPaths(controlService);
        if (q != null) {
            q.requestNextGrant();
        }
    }

    // Without result data the most recently requested uri is assumed. Cancelling clears busy only
    // while a service is running, so queued paths stay queued.
    public void onActivityResult(int resultCode, Intent data) {
        Uri uri = (data != null) ? data.getData() :
            ((!requestedUris.isEmpty()) ? requestedUris.get(requestedUris.size() - 1) : null);
        requestedUris.remove(uri);
        if (resultCode != Activity.RESULT_OK) {
            if (NeutronMP.currentService() == null) return;
            setBusy(false);
            return;
        }
        deniedUris.remove(uri);
        if (uri != null) takePermission(uri);
    }

    // One request per uri stays outstanding until its result arrives. A null uri opens the tree
    // picker without a target and is never de-duplicated.
    public void requestPermission(NeutronMPService mpService, Uri uri) {
        if (uri != null) {
            if (requestedUris.contains(uri)) return;
            requestedUris.add(uri);
        }
        NeutronMPCore core = mpService.getActiveCore();
        if (core != null) {
            core.postOpenDocumentTree(uri);
        }
    }

    public final void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void takePermission(Uri uri) {
        NeutronMPService service = NeutronMP.currentService();
        if (service == null) return;
        try {
            service.getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }
        getInstance().onPermissionTaken(service, uri);
    }

    // Only SecurityExceptions on API 26+ trigger a request, and each uri is asked for once while
    // it stays denied or once it is granted.
    public final void onAccessDenied(NeutronMPService service, Uri uri, Throwable e) {
        if (NeutronMP.atLeastApi26() && e instanceof SecurityException) {
            if (deniedUris.contains(uri) || grantedUris.contains(uri)) return;
            deniedUris.add(uri);
            getInstance().requestPermission(service, uri);
        }
    }

    // Paths are keyed as tree based. While the service core exists and no picker is open, a path
    // that has no grant is queued and starts a single picker; busy blocks further pickers until
    // the result is handled.
    public void addPath(NeutronMPService mpService, String path, boolean invoked) {
        if (path == null || path.isEmpty())
            return;
        PathKey pathKey = new PathKey(path, true);
        synchronized (pendingPaths) {
            pendingPaths.remove(pathKey);
            if (hasPermission(mpService, pathKey)) {
                NeutronMP.APPUserFolder(path, true, false);
            } else if (!invoked && mpService.getActiveCore() != null) {
                pendingPaths.add(pathKey);
                if (!busy) {
                    setBusy(true);
                    requestPermission(mpService, null);
                }
            }
        }
    }


    public final void processPendingPaths(NeutronMPService context) {
        setBusy(false);
        ArrayList<PathKey> paths;
        synchronized (pendingPaths) {
            // Iterates a copy because addPath removes and re-adds entries. Stops as soon as one
            // path opens a new picker, so one picker is shown at a time.
            paths = new ArrayList<>(pendingPaths);
        }
        for (PathKey path : paths) {
            addPath(context, path.path, true);
            if (busy) break;
        }
    }

    // Tries ever longer runs of the segments after "tree" against each granted tree and returns
    // that tree with the remaining segments appended. The first matching granted tree wins. The
    // input is returned unchanged if it is not under "tree", if no tree is granted, on no match,
    // or on any error.
    public Uri findParentPermission(Uri uri) {
        try {
            String authority = uri.getHost();
            String fullPath = uri.toString();
            String[] split = fullPath.substring(fullPath.indexOf(authority) +
                authority.length() + 1).split("/");
            if (!"tree".equals(split[0])) return uri;
            String base = fullPath.substring(0, fullPath.indexOf("tree") + 4 + 1);
            if (grantedUris.isEmpty()) return uri;
            for (Uri grantedUri : grantedUris) {
                StringBuilder path = new StringBuilder();
                for (int i = 1; i < split.length; ++i) {
                    if (i != 1) {
                        path.append('/');
                    }
                    path.append(split[i]);
                    String test = base + Uri.encode(path.toString());
                    if (test.equals(grantedUri.toString())) {
                        for (int j = i + 1; j < split.length; ++j) {
                            test += "/" + Uri.encode(split[j]);
                        }
                        return Uri.parse(test);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return uri;
    }

    // Picks the granted tree whose path best covers the given path: an exact match (weight 2)
    // beats a plain string-prefix match (weight 1). Among equal weights the first tree in
    // grantedUris wins. Returns null when no tree covers the path.
    public Pair<Uri, String> findPermission(Context context, PathKey pathKey) {
        Pair<Uri, String> selected = null;
        int selectedWeight = 0;
        String path = pathKey.path;
        for (Uri uri : grantedUris) {
            String uriPath = getPathFromUri(context, uri, pathKey.treeBased);
            if (uriPath == null) continue;
            if (path.contentEquals(uriPath)) {
                if (selectedWeight < 2) {
                    selectedWeight = 2;
                    selected = Pair.of(uri, uriPath);
                }
            } else if (path.startsWith(uriPath)) {
                if (selectedWeight < 1) {
                    selectedWeight = 1;
                    selected = Pair.of(uri, uriPath);
                }
            }
        }
        return selected;
    }

    public List<String> getGrantedPaths(Context context) {
        List<String> rv= new ArrayList<>();
        for (Uri uri : grantedUris) {
            String uriPath = getPathFromUri(context, uri, false);
            if (uriPath == null) continue;
            rv.add(uriPath);
        }
        return rv;
    }
    
}
