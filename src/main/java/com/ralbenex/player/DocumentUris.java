/*
 * Maps filesystem paths under /storage to content URIs of the external-storage documents provider,
 * and uses those URIs to check, request and act on access grants. buildTreeUris does the
 * path-to-URI mapping. externalDirUris feeds it each volume's app directory, cut back to the
 * volume root plus a named folder, which yields one tree URI per volume. requestGrantIfAbsent
 * takes such a tree and either skips it when FileUtil already lists it as granted or asks FileUtil
 * to request it. The other helpers test or reshape URI strings and the scoped-storage condition.
 */
package com.ralbenex.player;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.ralbenex.mp.FileUtil;
import com.ralbenex.mp.NeutronMP;
import com.ralbenex.mp.NeutronMPService;

import java.io.File;
import java.util.ArrayList;

/**
 * Converts filesystem paths to storage access framework content URIs.
 */
public abstract class DocumentUris {

    /**
     * Deletes through the document API only when findPermission returns null. Otherwise it returns
     * false without deleting.
     */
    public static boolean deleteUri(NeutronMPService service,
                                    Uri item) {
        final FileUtil fileUtil = FileUtil.getInstance();
        // The URI string is percent-decoded before it becomes a path key, so %3A and %2F reach
        // FileUtil as : and /.
        FileUtil.PathKey entry = new FileUtil.PathKey(Uri.decode(item.toString()),false);
        return (fileUtil.findPermission(service,entry) == null) ? FileUtil.deleteFile(service, entry) : false;
    }

    /**
     * Returns null below KitKat, else {tree URI, item URI}. For example,
     * /storage/emulated/0/Music/a.mp3 gives tree primary%3AMusic and item
     * /document/primary%3AMusic%2Fa.mp3.
     */
    public static Uri[] buildTreeUris(Context ctx,
                                      String path,
                                      boolean mediaDocument) {
        Uri[] result;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) result = null;
        else {
            final String[] nodes = path.split(File.separator);
            final String fileName = path.substring(path.lastIndexOf(File.separator) + 1);

            final StringBuilder base = new StringBuilder();
            // Splitting a path that starts with a slash gives an empty first node:
            // /storage/emulated/0/Music/a.mp3 becomes ["", storage, emulated, 0, Music, a.mp3], so
            // nodes[2] is the volume name and the path needs at least three nodes or this index
            // throws.
            boolean internalStore = "emulated".equals(nodes[2]);

            if(nodes.length > 4) {
                // On the internal volume nodes[3] is the user number and is skipped. On another
                // volume nodes[3] is already the first folder, so /storage/XXXX/Music/a.mp3 gives
                // tree XXXX%3AMusic. The last node is the file name and never joins the tree id.
                if(!internalStore) base.append(nodes[3]);
                for (int i = 4; i < nodes.length - 1; i++) {
                    if (base.length() > 0) base.append("%2F");

                    base.append(nodes[i]);
                }
            }

            final String treeId = (internalStore ? "primary" : nodes[2]) + "%3A" + base;

            Uri.Builder b;

            b = new Uri.Builder();
            b.scheme(ContentResolver.SCHEME_CONTENT)
                    .authority("com.android.externalstorage.documents")
                    .encodedPath("/tree/" + treeId);
            final Uri extStorageTree = b.build();

            b = new Uri.Builder();
            b.scheme(ContentResolver.SCHEME_CONTENT)
                    .authority("com.android.externalstorage.documents");

            // The tree id ends in a folder only when a folder sits between the volume and the
            // file. /storage/emulated/0/a.mp3 has five nodes, so the prefix stays primary%3A and
            // the item becomes primary%3Aa.mp3 with no %2F.
            final String itemPrefix = (internalStore ? nodes.length > 5 : nodes.length > 4)
                    ? (treeId + "%2F") : treeId;

            // mediaDocument puts /tree/ in the item slot, which is how externalDirUris gets a
            // folder's tree URI from the second element.
            b.encodedPath((!mediaDocument ? "/document/" : "/tree/")
                    + itemPrefix + fileName);
            final Uri extStorageItem = b.build();

            result = new Uri[] { extStorageTree, extStorageItem };
        }

        return result;
    }

    public static String toAfsPath(Uri item) {
        return "afs://" +
                Uri.decode(item.toString());
    }

    public static ArrayList<Uri> externalDirUris(NeutronMPService service,
                                                 String specialDir) {
        final ArrayList<Uri> locals;
        locals = new ArrayList<Uri>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final File[] dirs = service.getExternalFilesDirs(specialDir);

            for (File dir : dirs) {
                if (dir != null) {
                    final String dirPath = dir.getAbsolutePath();

                    // A directory such as /storage/emulated/0/Android/data/<package>/files/Music
                    // is cut at /Android and rebuilt as /storage/emulated/0/Music, which
                    // buildTreeUris turns into /tree/primary%3AMusic. Null entries for unavailable
                    // volumes and paths without /Android are skipped, and below KitKat the list
                    // stays empty.
                    final int markerPos = dirPath.indexOf("/Android");
                    if (markerPos >= 0) {
                        final String basePath = dirPath.substring(0, markerPos)
                                + "/" + specialDir;

                        locals.add(buildTreeUris(service, basePath, true)[1]);
                    }
                }
            }
        }

        return locals;
    }

    /**
     * Asks for a grant on the tree (for example an entry of externalDirUris) unless it is granted
     * already. A tree that is granted needs no picker, so the service's queue moves on to its
     * next entry; otherwise the queue moves on once the grant is taken.
     */
    public static void requestGrantIfAbsent(NeutronMPService service,
                                   Uri tree) {
        final FileUtil fileUtil = FileUtil.getInstance();

        // Membership uses Uri equality, which compares the string form, so the tree must match the
        // granted URI text exactly.
        if (fileUtil.grantedUris.contains(tree)) {
            final NeutronMPService.UriQueue queue = service.getUriQueue();
            if (queue != null) queue.requestNextGrant();
            return;
        }
        fileUtil.requestPermission(service, tree);
    }

    public static boolean needsScopedAccess(Context ctx) {
        final int targetSdk = ctx.getApplicationInfo().targetSdkVersion;

        // Both the app's target SDK and NeutronMP.atLeastApi30() must hold; an older target SDK on
        // a new system returns false.
        return targetSdk >= Build.VERSION_CODES.R && NeutronMP.atLeastApi30();
    }

    public static boolean isContentUri(String item) {
        return item.startsWith("content://");
    }
}
