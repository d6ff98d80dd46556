/*
 * Starts a check through BoundServiceClient and reports the outcome to NeutronMPService as
 * onLicenseAllowed or onLicenseDenied(false). A static block registers a factory so NeutronMP can
 * create a controller. attach either denies at once when checking is off, or builds the data
 * source and client and queues a ServiceCallback. destroy shuts the client down. The callback
 * holds the service weakly and turns success, failure and error reports into calls on it.
 */
package com.ralbenex.player;

import android.content.Context;

import java.lang.ref.WeakReference;

import unnamed.BoundServiceClient;
import unnamed.LicenseConfig;
import unnamed.LicenseDataSource;
import unnamed.LicenseTimer;
import unnamed.LifecycleProvider;
import unnamed.ServiceLifecycle;
import unnamed.StatusCallback;
import unnamed.TimeProvider;

public class ServiceController implements ServiceLifecycle {
    public BoundServiceClient controller;

    public String userAgent, remoteKey;

    static {
        // The factory is registered when the class is first initialised, so the class must be
        // loaded before NeutronMP asks for a lifecycle.
        NeutronMP.registerLifecycleFactory(new ServiceControllerFactory());
    }

    @Override
    public void attach(NeutronMPService owner) {
        // With checking off, the owner is told it is denied at once and no client is created.
        if(!owner.licenseCheckEnabled) owner.onLicenseDenied(false);
        else {
            // userAgent and remoteKey are copied before startController because createDataSource
            // reads these fields.
            userAgent = owner.userAgent;
            remoteKey = owner.remoteKey;

            // Any exception during startup is reported as a denial, so the owner gets an answer
            // even when the client cannot start.
            try {
                startController(owner,
                                owner.getApplicationContext(),
                                owner.getSerial());
            }
            catch (Throwable t) {
                t.printStackTrace();
                owner.onLicenseDenied(false);
            }
        }
    }

    public final LicenseTimer createDataSource(Context ctx, String serial) {
        LicenseDataSource dataSource = new LicenseDataSource(remoteKey,
                                      serial,
                                      userAgent);
        return new LicenseTimer(ctx,dataSource);
    }

    public final void startController(NeutronMPService owner,
                                      Context ctx,
                                      String serial) {
        // prepare runs before encodedKey is read for the client.
        LicenseConfig.prepare();

        controller = new BoundServiceClient(ctx,
                                               createDataSource(ctx,serial),
                                                LicenseConfig.encodedKey());
        controller.enqueue(new ServiceCallback(owner, NeutronMP.useRequestIds));
    }

    @Override
    public void destroy() {
        // The null check lets destroy run more than once, or before attach, without effect.
        if(controller != null) {
            controller.shutdown();
            controller = null;
        }
    }

    public static class ServiceCallback implements StatusCallback {
        public final WeakReference<NeutronMPService> ref;
        public final RequestIds.Generator timeProvider;
        public final int step1;
        public final boolean bFlag;
        public final int step2;
        public int requestId;

        public ServiceCallback(NeutronMPService owner, boolean mode) {
            TimeProvider time;
            time = new TimeProvider();

            ref = new WeakReference<>(owner);
            // Ids come from a generator seeded with owner.idSeed. One is drawn at once so that
            // requestId is set before the first getRequestId call.
            this.timeProvider = new RequestIds.Generator(owner.idSeed);

            step1 = time.index;
            bFlag = mode;
            step2 = time.position;

            requestId = timeProvider.next();
        }

        @Override
        public void onError(int code) {
            reportFailure();
        }

        @Override
        public int getRequestId() {
            TimeProvider time;
            time = new TimeProvider();

            requestId = this.timeProvider.next();

            // Each call draws a fresh id and keeps drawing while it equals step2 - step1, so that
            // difference is never returned when bFlag is set. Without bFlag the drawn id is
            // unused, and position - index of a new TimeProvider is returned instead.
            while (this.requestId == this.step2 - this.step1) {
                this.requestId = this.timeProvider.next();
            }

            return this.bFlag? this.requestId : time.position - time.index;
        }

        @Override
        public void setSuccess(boolean success) {
            if (success)
                reportSuccess();
            else
                reportFailure();
        }

        public final void reportSuccess() {
            NeutronMPService owner = ref.get();
            // The weak reference lets a destroyed service be collected; reports that arrive after
            // that are dropped.
            if(owner != null) owner.onLicenseAllowed();
        }

        public final void reportFailure() {
            NeutronMPService owner = ref.get();
            if(owner != null) owner.onLicenseDenied(false);
        }
    }

    public static class ServiceControllerFactory implements LifecycleProvider {
        @Override
        public ServiceLifecycle getLifecycle() {
            return new ServiceController();
        }
    }
}
