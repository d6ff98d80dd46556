/*
 * Exposes the player's browse tree to media browser clients. A single live instance is tracked
 * through a weak reference guarded by a shared lock. onGetRoot admits only a fixed set of client
 * packages, calls connectService to register this instance and pass on the playback session token,
 * and returns the id "root". onLoadChildren then asks NeutronMP for the items under an id, turns
 * each into a MediaItem whose id encodes its path, and sends the list back. onDestroy clears the
 * registration and tells the playback service.
 */
package com.ralbenex.mp;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaDescription;
import android.media.browse.MediaBrowser;
import android.os.Bundle;
import android.os.IBinder;
import android.service.media.MediaBrowserService;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
public class NeutronMPMediaBrowserService extends MediaBrowserService {

    /**
     * Weak, so this registry alone does not keep a destroyed service object alive; it is read and
     * replaced only while holding lock.
     */
    public static WeakReference<NeutronMPMediaBrowserService> serviceRef;
    public static Object lock = new Object();

    /**
     * Returns null both before any instance is set and after the referent has been collected.
     */
    public static @TargetApi(21)
    NeutronMPMediaBrowserService getInstance() {
        synchronized (lock) {
            if (serviceRef == null) return null;
            return serviceRef.get();
        }
    }

    /**
     * Clears the old reference before wrapping the new one; passing null stores a reference whose
     * get() returns null, which getInstance reports the same as no instance.
     */
    public static void setInstance(NeutronMPMediaBrowserService instance) {
        synchronized (lock) {
            if (serviceRef != null) {
                serviceRef.clear();
                serviceRef = null;
            }
            serviceRef = new WeakReference<>(instance);
        }
    }

    /**
     * Set when connectService finds no playback service; cleared by the first onGetRoot from the
     * system UI package, and passed to postUpdate in onDestroy.
     */
    public boolean systemUiPending = false;
    /**
     * Zero until the first root or children request, then refreshed on each one.
     */
    public long lastAccessTime = 0;

    /**
     * One node of the browse tree as returned by NeutronMP.browseTreeLeaf; group marks a browsable
     * folder, otherwise the node is playable.
     */
    public class MlibItem {
        public String id;
        public String title;
        public String subtitle;
        public String icon;
        public boolean group;

        /**
         * Appends this id to the parent path, adding ';' unless the parent already ends with '|'.
         * For example, parent "a|" and id "b" give "a|b", and parent "a|b" and id "c" give
         * "a|b;c". parentId must be non-empty because its last character is read.
         */
        private String getNewGroupId(StringBuilder stringBuilder, String parentId) {
            stringBuilder.append(parentId);
            if (parentId.charAt(parentId.length() - 1) != '|') {
                stringBuilder.append(";");
            }
            stringBuilder.append(this.id);
            return stringBuilder.toString();
        }

        /**
         * Playable ids put the item id first, then '!' and the full parent path, so id "7" under
         * "a|b" becomes "7!a|b".
         */
        private String getNewItemId(StringBuilder stringBuilder, String parentId) {
            stringBuilder.append(this.id);
            stringBuilder.append("!");
            stringBuilder.append(parentId);
            return stringBuilder.toString();
        }

        /**
         * The caller's builder is reused across a loop and reset here, so only the returned String
         * survives the next call.
         */
        public String getNewId(StringBuilder stringBuilder, String parentId) {
            stringBuilder.setLength(0);
            if (this.group) {
                return getNewGroupId(stringBuilder, parentId);
            }
            return getNewItemId(stringBuilder, parentId);
        }

        /**
         * Maps group to the MediaItem flag: browsable for folders, playable for everything else.
         */
        public int getType() {
            return this.group ? MediaBrowser.MediaItem.FLAG_BROWSABLE :
                                 MediaBrowser.MediaItem.FLAG_PLAYABLE;
        }
    }

    /**
     * Empty subtitle or icon strings count as absent. icon is a file path decoded on the calling
     * thread. The builder is shared across items, so every field is set on each call so that
     * nothing carries over from the previous item.
     */
    public MediaDescription buildDescription(MediaDescription.Builder builder, String mediaId, MlibItem mlibItem) {
        builder.setMediaId(mediaId);
        builder.setTitle(mlibItem.title);
        if (mlibItem.subtitle == null || mlibItem.subtitle.length() == 0) {
            builder.setSubtitle(null);
        } else {
            builder.setSubtitle(mlibItem.subtitle);
        }
        if (mlibItem.icon == null || mlibItem.icon.length() == 0) {
            builder.setIconBitmap(null);
        } else {
            builder.setIconBitmap(BitmapFactory.decodeFile(mlibItem.icon));
        }
        return builder.build();
    }

    public void addItem(MediaDescription.Builder builder,
                 ArrayList<MediaBrowser.MediaItem> children,
                 String mediaId, MlibItem mlibItem) {
        children.add(new MediaBrowser.MediaItem(buildDescription(builder, mediaId, mlibItem), mlibItem.getType()));
    }

    /**
     * Makes connected clients reload the top level, whose id is the "root" returned by onGetRoot.
     */
    public void notifyRootChanged() {
        notifyChildrenChanged("root");
    }

    /**
     * Returns false only on OutOfMemoryError, for example while decoding icons. Items added before
     * the failure stay in children, so the caller must clear the list before retrying.
     */
    public boolean fillItems(MlibItem[] items, String parentId, ArrayList<MediaBrowser.MediaItem> children) {
        try {
            MediaDescription.Builder builder = new MediaDescription.Builder();
            StringBuilder stringBuilder = new StringBuilder();
            for (MlibItem mlibItem : items) {
                addItem(builder, children, mlibItem.getNewId(stringBuilder, parentId), mlibItem);
            }
            return true;
        } catch (OutOfMemoryError outOfMemoryError) {
            return false;
        }
    }

    /**
     * A null children list is ignored, and a null leaf from NeutronMP leaves children empty.
     */
    public final void loadChildren(String itemId, ArrayList<MediaBrowser.MediaItem> children) {
        if (children == null) return;
        lastAccessTime = NeutronMP.nowMillis();
        MlibItem[] leaf = (MlibItem[]) NeutronMP.browseTreeLeaf(itemId);
        if (leaf != null && !fillItems(leaf, itemId, children)) {
            // Drops the partial list and requests a collection before the second attempt; the
            // result of that attempt is not checked.
            children.clear();
            System.gc();
            fillItems(leaf, itemId, children); // one more time
        }
    }

    public boolean isAccessedRecently() {
        return lastAccessTime != 0;
    }

    /**
     * Only the system UI and two other fixed package names get the real root; the uid is not
     * consulted.
     */
    public final boolean isAllowedPackage(String packageName, int uid) {

        if (TextUtils.equals(packageName, "com.android.systemui")) return true;
        if (TextUtils.equals(packageName, "com.google.android.projection.gearhead")) return true;
        if (TextUtils.equals(packageName, "com.google.android.carassistant")) return true;

        return false;
    }

    /**
     * Runs on every allowed onGetRoot but returns at once when this instance is already
     * registered, so the setup below happens once per registration.
     */
    public final void connectService() {
        if (this == getInstance()) return;

        setInstance(this);

        NeutronMPService service = NeutronMP.currentService();
        if (service == null) {

            NeutronMPService.sendStop(this);

            // The service starts on this (main) thread once this call returns, so it is not
            // waited for here.
            systemUiPending = true;

        } else {

            // A playback service with no active session leaves nothing to expose, so this instance
            // unregisters and stops itself.
            if (!service.isSessionActive()) {
                setInstance(null);
                shutdown();
                return;
            }

            updateSessionToken(service);

            if (NeutronMP.isTelevision(this)) {
                final NeutronMPCore core = service.getActiveCore();
                if (core != null) core.postFinish(false);
            }

            service.postUpdate(true, false);
        }
    }

    /**
     * Any failure while reading or setting the token stops this browser service; a missing session
     * holder just leaves the token unset.
     */
    public void updateSessionToken(NeutronMPService service) {
        try {
            if (service.getSessionHolder() == null) return;
            setSessionToken(service.getSessionHolder().getSessionToken());
        } catch (Throwable t) {
            t.printStackTrace();
            stopSelf();
        }
    }

    /**
     * Polls NeutronMP.currentService every 2 ms for up to 5000 ms and blocks the calling thread
     * the whole time. Returns null on timeout, or stops early on interrupt.
     */
    public final NeutronMPService waitForService() {
        long ends =  NeutronMP.nowMillis() + 5000;
        NeutronMPService service = null;

        while (NeutronMP.nowMillis() < ends) {
            service = NeutronMP.currentService();
            if (service != null) break;
            try {
                Thread.sleep(2);
            } catch (InterruptedException ie) {
                break;
            }
        }

        return service;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binds only for the standard MediaBrowserService action; a null intent or any other
        // action gets no binder.
        if (intent == null) return null;

        if (MediaBrowserService.SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Only the registered instance reports teardown, so destroying a stale instance cannot
        // clear a newer registration.
        if (getInstance() == this) {
            NeutronMPService service = NeutronMP.currentService();
            if (service != null) {
                service.postUpdate(false, systemUiPending);
            }

            setInstance(null);
        }
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Disallowed clients get the id "root_empty", which onLoadChildren answers with an empty
        // list.
        if (isAllowedPackage(clientPackageName, clientUid)) {
            connectService();

            // The first system UI connection after connectService found no playback service clears
            // the flag and calls onPlayerIdle, if the service exists by then.
            if (systemUiPending) {
                if (TextUtils.equals(clientPackageName, "com.android.systemui")) {
                    systemUiPending = false;

                    NeutronMPService service = NeutronMP.currentService();
                    if (service != null) {
                        service.onPlayerIdle();
                    }
                }
            }

            lastAccessTime = NeutronMP.nowMillis();
            Bundle extras = new Bundle();
            // Advertises search support to the client through the standard extras key.
            extras.putBoolean("android.media.browse.SEARCH_SUPPORTED", true);
            return new BrowserRoot("root", extras);
        }
        return new BrowserRoot("root_empty", null);
    }

    @Override
    public void onLoadChildren(final String itemId,
                               final Result<List<MediaBrowser.MediaItem>> result) {
        // A result is sent for every request, even an empty one, as MediaBrowserService expects;
        // failures from sendResult are only logged.
        ArrayList<MediaBrowser.MediaItem> resultItems = new ArrayList<>();

        if (!TextUtils.equals("root_empty", itemId)) {
            loadChildren(itemId, resultItems);
        }

        try {
            result.sendResult(resultItems);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void shutdown() {
        stopSelf();
    }
}
