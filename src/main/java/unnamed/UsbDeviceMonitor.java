/*
 * Watches USB devices for the service and hands opened connections to the native core. start keeps
 * a weak reference to the service, registers a permission receiver and an attach/detach receiver,
 * and announces each supported device already attached. When ensureDevice is asked for a device,
 * tryOpenDevice either opens it or requests permission, marking the id pending until the
 * permission broadcast arrives. The core receives COREAction 37 with the connection's file
 * descriptor, or with -1 when no matching device is found or permission is denied. Open
 * connections stay in a list under its own lock until closeConnection or stop closes them.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.ralbenex.mp.NeutronMP;
import com.ralbenex.mp.NeutronMPService;
import com.ralbenex.player.PlatformCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class UsbDeviceMonitor {

    public boolean started = false;
    public BroadcastReceiver permissionReceiver = null;

    /**
     * Weak, so the monitor does not keep the service alive. start sets it and stop clears it;
     * tryOpenDevice reads it without a null check, so start must run first.
     */
    public WeakReference serviceRef = null;
    public BroadcastReceiver attachReceiver = null;

    /**
     * Connections whose descriptors were passed to the core. They are closed by closeConnection or
     * closeAllConnections, always while holding this list's lock.
     */
    public final ArrayList openConnections = new ArrayList();
    /**
     * Device ids, built as in makeDeviceId, that have a permission request outstanding. A repeat
     * request for a pending id returns at once without asking again. Guarded by its own lock.
     */
    public final HashSet pendingDevices = new HashSet();

    public UsbDeviceMonitor() {
        // Throws UnsupportedOperationException when NeutronMP.atLeastApi12() is false.
        if (!NeutronMP.atLeastApi12()) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Reports -1 only when tryOpenDevice found nothing to open or ask about. Otherwise the outcome
     * comes from openConnection or from the permission receiver.
     */
    public void ensureDevice(long deviceId) {
        if (tryOpenDevice(deviceId)) {
            return;
        }

        reportNoConnection(deviceId);
    }

    /**
     * Ignores anything that is not a UsbDevice. The name passed on can be null; see getDeviceName.
     */
    public void notifyCoreDevice(Object deviceObj, boolean isConnected) {
        if (!(deviceObj instanceof UsbDevice)) {
            return;
        }

        UsbDevice device = (UsbDevice) deviceObj;
        String deviceName = getDeviceName(device);
        long deviceId = makeDeviceId(device);

        NeutronMP.COREUsbDevice(deviceName, deviceId, isConnected);
    }

    /**
     * Unregisters only while the service can still be reached. If the service was collected, the
     * receiver field stays set.
     */
    public void unregisterAttachReceiver() {
        if (attachReceiver != null) {
            Context service = (NeutronMPService) serviceRef.get();
            if (service != null) {
                service.unregisterReceiver(attachReceiver);
                attachReceiver = null;
            }
        }
    }

    public void unregisterPermissionReceiver() {
        if (permissionReceiver != null) {
            Context service = (NeutronMPService) serviceRef.get();
            if (service != null) {
                service.unregisterReceiver(permissionReceiver);
                permissionReceiver = null;
            }
        }
    }

    /**
     * Closes and removes the first connection whose descriptor is fd; an unknown fd does nothing.
     * A close failure is printed, and the entry is still removed.
     */
    public void closeConnection(int fd) {
        synchronized (openConnections) {
            Iterator it = openConnections.iterator();
            UsbDeviceConnection connection;
            do {
                if (!it.hasNext()) {
                    return;
                } else {
                    connection = (UsbDeviceConnection) it.next();
                }
            } while (connection.getFileDescriptor() != fd);
            try {
                connection.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            it.remove();
        }
    }

    /**
     * A null service returns false with nothing changed. If either registration throws, stop
     * undoes the partial setup and false is returned; otherwise attached devices are scanned and
     * true is returned.
     */
    public boolean start(NeutronMPService service) {
        if (service == null) {
            return false;
        }

        this.serviceRef = new WeakReference(service);

        try {
            registerPermissionReceiver(service);
            registerAttachReceiver(service);
        } catch (Throwable t) {
            t.printStackTrace();
            stop();
            return false;
        }

        scanDevices(service);
        return true;
    }

    /**
     * Pending ids and receivers go before the connections close. The service reference is cleared
     * last, because both unregister methods read it.
     */
    public void stop() {
        clearPendingDevices();
        unregisterPermissionReceiver();
        unregisterAttachReceiver();
        closeAllConnections();

        if (serviceRef != null) {
            serviceRef.clear();
            serviceRef = null;
        }
    }

    /**
     * True when a request is already pending, a permission request was sent, or an open was
     * attempted. False when the service, the USB manager or a matching device is missing. A
     * non-zero id must match exactly, whether or not the device is supported; id 0 takes the first
     * supported device in map order.
     */
    public final boolean tryOpenDevice(long deviceId) {
        synchronized (pendingDevices) {
            if (pendingDevices.contains(deviceId)) {
                return true;
            }
        }

        NeutronMPService service = (NeutronMPService) serviceRef.get();
        if (service == null) {
            return false;
        }

        UsbManager manager = (UsbManager) ((NeutronMPService) serviceRef.get())
                .getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return false;
        }

        // The map's keys are device names; each key is used only to look up its device.
        HashMap deviceMap = manager.getDeviceList();
        if (deviceMap == null || deviceMap.isEmpty()) {
            return false;
        }

        for (Object keyObj : deviceMap.keySet()) {
            UsbDevice device = (UsbDevice) deviceMap.get(keyObj);
            if (device == null) {
                continue;
            }

            long candidateId = makeDeviceId(device);
            // a zero id matches any supported device
            if ((deviceId == 0 || deviceId == candidateId) && (deviceId != 0 || isSupportedDevice(device))) {
                device.toString();

                if (!manager.hasPermission(device)) {
                    device.toString();
                    synchronized (pendingDevices) {
                        // Added before requesting, so a repeat call while the permission dialog is
                        // open returns early. The permission receiver removes the id again.
                        pendingDevices.add(candidateId);
                    }
                    manager.requestPermission(device, createPermissionIntent(service));
                } else {
                    device.toString();
                    // Permission is already held, so the connection opens now and its descriptor
                    // goes to the core.
                    openConnection(service, device, true);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Announces each supported attached device to the service. Unsupported devices and a missing
     * USB manager are skipped without notice.
     */
    public final void scanDevices(NeutronMPService service) {
        UsbManager manager = (UsbManager) service.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return;
        }

        HashMap deviceMap = manager.getDeviceList();
        if (deviceMap == null) {
            return;
        }

        for (Object deviceObj : deviceMap.values()) {
            if (isSupportedDevice((UsbDevice) deviceObj)) {
                service.notifyUsbDevice((UsbDevice) deviceObj, true);
            }
        }
    }

    /**
     * acquireConnection is called with its permission check skipped, so this relies on permission
     * already being granted. A failed open or an fd of -1 returns without any report to the core.
     */
    public final void openConnection(Context context, UsbDevice device, boolean force) {
        if (device == null) {
            return;
        }

        UsbDeviceConnection connection = acquireConnection(context, device, true);
        if (connection == null) {
            device.toString();
            return;
        }

        int fd = connection.getFileDescriptor();
        if (fd == -1) {
            device.toString();
            return;
        }

        synchronized (openConnections) {
            // Kept so it can be closed later by descriptor or by stop.
            openConnections.add(connection);
        }

        // The same action that reportNoConnection sends, but with the real descriptor and the
        // device's id.
        NeutronMP.COREAction(37, 1, fd, makeDeviceId(device));
    }

    public final void handleDenied(UsbDevice device) {
        if (device == null) {
            return;
        }

        reportNoConnection(makeDeviceId(device));
    }

    /**
     * When skipPermissionCheck is false and permission is missing, a permission request is sent
     * and null returned; the permission receiver carries on from there.
     */
    public final UsbDeviceConnection acquireConnection(Context context, UsbDevice device, boolean skipPermissionCheck) {
        UsbManager manager;
        if (device == null) {
            return null;
        }

        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return null;
        }
        if (skipPermissionCheck || manager.hasPermission(device)) {
            UsbDeviceConnection connection = manager.openDevice(device);
            if (connection == null) {
                return null;
            }
            return connection;
        }

        manager.requestPermission(device, createPermissionIntent(context));
        return null;
    }

    /**
     * The action string matches the permission receiver's filter, so the system's answer reaches
     * that receiver.
     */
    public final PendingIntent createPermissionIntent(Context context) {
        return PlatformCompat.getBroadcastIntent(context.getApplicationContext(),
                new Intent("com.ralbenex.mp.USB_PERMISSION"));
    }

    /**
     * A failing close is printed and the remaining connections are still closed. The list is
     * emptied afterward.
     */
    public final void closeAllConnections() {
        synchronized (openConnections) {
            Iterator it = openConnections.iterator();
            while (it.hasNext()) {
                UsbDeviceConnection connection = (UsbDeviceConnection) it.next();
                try {
                    connection.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            openConnections.clear();
        }
    }

    /**
     * Forgetting the pending ids lets a later ensureDevice ask for permission again.
     */
    public final void clearPendingDevices() {
        synchronized (pendingDevices) {
            if (!pendingDevices.isEmpty()) {
                pendingDevices.size();
                pendingDevices.clear();
            }
        }
    }

    public static long deviceKey(UsbDevice device) {
        return makeDeviceId(device);
    }

    // vendor id in the upper bits, product id in the lower 16 bits
    public static long makeDeviceId(UsbDevice device) {
        // For example, vendor 0x1234 and product 0x5678 give 0x12345678. Casting to long before
        // the shift keeps a vendor id of 0x8000 or more positive.
        return ((long) device.getVendorId() << 16) | device.getProductId();
    }

    public static void openConnectionFor(UsbDeviceMonitor monitor, Context context, UsbDevice device, boolean skipPermissionCheck) {
        monitor.openConnection(context, device, skipPermissionCheck);
    }

    public static void handleDeniedFor(UsbDeviceMonitor monitor, UsbDevice device) {
        monitor.handleDenied(device);
    }

    /**
     * Sends the same action as a successful open, with -1 where the descriptor goes.
     */
    public static void reportNoConnection(long deviceId) {
        NeutronMP.COREAction(37, 1, -1, deviceId);
    }

    /**
     * Null when atLeastApi21 is false, since getProductName is not called then. It can also be
     * null when the device reports no product name.
     */
    public static String getDeviceName(UsbDevice device) {
        String name = null;
        if (NeutronMP.atLeastApi21()) {
            name = getProductName(device);
        }
        return name;
    }

    public static String getProductName(UsbDevice device) {
        return device.getProductName();
    }

    // audio streaming device with an output endpoint and no video interface
    public static boolean isSupportedDevice(UsbDevice device) {
        if (device == null) {
            return false;
        }

        boolean foundAudioOut = false;
        boolean foundVideo = false;

        try {
            int count = device.getInterfaceCount();
            for (int i = 0; i < count; i++) {
                UsbInterface iface = device.getInterface(i);
                if (iface == null) continue;
                int ifaceClass = iface.getInterfaceClass();

                if (ifaceClass == UsbConstants.USB_CLASS_VIDEO) {
                    foundVideo = true;
                } else if (ifaceClass == UsbConstants.USB_CLASS_AUDIO) {
                    // Only audio interfaces of subclass 2 have their endpoints checked. Any video
                    // interface rejects the device, even one that also has an audio output
                    // endpoint.
                    if (iface.getInterfaceSubclass() != 2) continue;
                    int endpointCount = iface.getEndpointCount();
                    for (int j = 0; j < endpointCount; j++) {
                        UsbEndpoint endpoint = iface.getEndpoint(j);
                        if (endpoint == null) continue;
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            foundAudioOut = true;
                        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            // input endpoint found, ignore
                        }
                    }
                }
            }

            return foundAudioOut && !foundVideo;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true without registering again when already registered, and false when the service
     * has no USB manager.
     */
    public boolean registerPermissionReceiver(NeutronMPService service) {
        if (permissionReceiver != null) {
            return true;
        }
        if (service.getSystemService(Context.USB_SERVICE) == null) {
            return false;
        }
        permissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }

                String action = intent.getAction();
                if (action != null && "com.ralbenex.mp.USB_PERMISSION".equals(action)) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device == null) {
                        return;
                    }

                    long key = deviceKey(device);
                    synchronized (pendingDevices) {
                        // Removed before acting on the answer, so a later ensureDevice can ask
                        // again whatever the outcome.
                        pendingDevices.remove(key);
                    }

                    // Granted: open the device and pass its descriptor to the core. Denied, or the
                    // flag is absent: report -1 for this id.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        device.toString();
                        openConnectionFor(UsbDeviceMonitor.this, context, device, true);
                    } else {
                        device.toString();
                        UsbDeviceMonitor.handleDeniedFor(UsbDeviceMonitor.this, device);
                    }
                } else {
                    return;
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.ralbenex.mp.USB_PERMISSION");
        PlatformCompat.registerReceiver(service, permissionReceiver, filter);
        return true;
    }

    /**
     * Registers once. Announces each supported device to the service as it is attached, and as
     * disconnected when it is detached; a detached device also leaves the pending requests.
     */
    public void registerAttachReceiver(NeutronMPService service) {
        if (attachReceiver != null) {
            return;
        }
        attachReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // serviceRef is null after stop, so broadcasts arriving after stop are ignored.
                if (intent == null || serviceRef == null) {
                    return;
                }

                String action = intent.getAction();
                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                NeutronMPService service = (NeutronMPService) serviceRef.get();
                if (action == null || device == null || service == null || !isSupportedDevice(device)) {
                    return;
                }

                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    service.notifyUsbDevice(device, true);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    // Dropping the pending id lets the device be requested again after it is
                    // reattached.
                    synchronized (pendingDevices) {
                        pendingDevices.remove(deviceKey(device));
                    }
                    service.notifyUsbDevice(device, false);
                }
            }
        };
        // Both actions are system broadcasts, so the receiver needs no export flag.
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        service.registerReceiver(attachReceiver, filter);
    }
}
