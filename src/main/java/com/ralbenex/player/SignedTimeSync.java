/*
 * Verifies a signed response and forwards the outcome to a StatusCallback. The constructor draws a
 * random base and puts every response code at a fixed offset from it; timeBase is set so that
 * adding it to a raw code gives the offset code. handleResponse checks the signature, parses the
 * payload into TrackInfo and compares its fields with values drawn from the callback. It then
 * dispatches on the code to onError or to applyResult, which combines the Authorizer's two checks
 * into setSuccess.
 */
package com.ralbenex.player;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.Signature;

import unnamed.Authorizer;
import unnamed.EncodedBytes;
import unnamed.LicenseConfig;
import unnamed.ResponseListener;
import unnamed.StatusCallback;
import unnamed.TimeProvider;
import unnamed.TrackInfo;

public class SignedTimeSync {
    public final static String SIGNATURE_ALGORITHM = LicenseConfig.signatureAlgorithm();

    public final String emptyToken = "";

    public final int lowPart, highPart, base;

    // response codes, all offset from the random base
    public final int st, secondaryCode, p, checkedCode, primaryCode, openCode, custom, retryCode, v;

    public long timeBase;

    public final Authorizer validator;
    public final ResponseListener listener;
    public boolean bFlag;
    public final StatusCallback stateListener;
    public final long time1;
    public final String sign;
    public long seed;

    public int opt1, opt2;
    public long ts2;

    // result reported whenever a check fails
    public boolean failureResult;

    public SignedTimeSync(Authorizer validator,
                          ResponseListener listener,
                          StatusCallback stateListener,
                          String sign,
                          boolean bFlag) {

        lowPart = NeutronMP.instance().idSource().next() & 0xff;
        highPart = NeutronMP.instance().idSource().next() & 0x0fff;
        // lowPart is 0–255 and highPart is 0–4095, so base ranges from 0 to 4350 and no offset
        // code can overflow an int.
        base = lowPart + highPart;
        st = base + 1090;
        secondaryCode = base + 1088;
        p = base + 1092;
        checkedCode = base + 1089;
        primaryCode = base + 1087;
        openCode = base + 1091;
        custom = base + 1344;
        retryCode = base + 1346;
        v = base + 1345;

        timeBase = lowPart;

        TimeProvider time;
        time = new TimeProvider();

        this.validator = validator;
        this.listener = listener;

        this.bFlag = bFlag;

        this.stateListener = stateListener;
        this.time1 = stateListener.getRequestId();

        // timeBase ends as lowPart + highPart + 1087, which equals primaryCode, so a localTs of 0,
        // 1 or 2 maps to primaryCode, secondaryCode or checkedCode.
        timeBase += highPart + 1087;

        this.sign = sign;

        this.seed = time.position - time.index;
        this.opt1 = stateListener.getRequestId();
        // Each getRequestId call draws a new value, so time1, opt1 and the second term of opt2 are
        // separate draws. time1 is the value the signed payload's index must match.
        this.opt2 = opt1 + stateListener.getRequestId();

        this.ts2 = secondaryCode;

        this.failureResult = false;
    }

    public final void applyResult(TrackInfo entry, int event) {

        if (event == 1324) {
            // An event of 1324 becomes 1346 unless the entry's duration is 0 or 2; the entry must
            // be non-null on this path.
            if(entry.duration != 0 && entry.duration != 2) event = 1346;
        }

        boolean b = false;
        if (entry != null && this.validator.isAllowed(entry, event))
            b=true;

        b = b || entry == null;
        // The result is (entry is null or isAllowed) and isRestricted, so a null entry passes only
        // when isRestricted(null, event) returns true.
        b = b && this.validator.isRestricted(entry,event);

        this.stateListener.setSuccess(b);
    }

    public void handleResponse(long localTs,
                               String jsonText,
                               String sig,
                               PublicKey pubKey) {
        TrackInfo track;
        long evt = localTs + timeBase;

        if(evt != checkedCode &&
           evt != secondaryCode &&
           evt != primaryCode) {
            // Codes other than the three signed ones skip verification. When time1 equals seed,
            // the code becomes secondaryCode, and track stays null for applyResult.
            if(time1 == seed) evt = ts2;
            track = null;
        }
        else {
            if(pubKey == null) {
                // A missing key and an InvalidKeyException both report error 1113; every other
                // failure reports failureResult through setSuccess.
                this.stateListener.onError(1113);
                return;
            }

            boolean sigOk;
            try {
                Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
                signature.initVerify(pubKey);
                // The signature covers jsonText in the platform default charset, and sig is
                // decoded by EncodedBytes before verification.
                signature.update(jsonText.getBytes());

                byte[] sigBytes = EncodedBytes.decode(sig);
                sigOk = signature.verify(sigBytes);

                if(!sigOk) {
                    this.stateListener.setSuccess(this.failureResult);
                    return;
                }

            }
            catch (InvalidKeyException x) {
                this.stateListener.onError(1113);
                return;
            }
            catch (Throwable any) {
                this.stateListener.setSuccess(this.failureResult);
                return;
            }

            try {
                track = new TrackInfo();
                track.parse(jsonText, sign);
            }
            catch (Throwable any) {
                this.stateListener.setSuccess(this.failureResult);
                return;
            }

            long trackIndex = track.index;
            long expectedEvt = track.duration;
            expectedEvt += timeBase;

            if (!track.found) {
                this.stateListener.setSuccess(this.failureResult);
                return;
            }

            // From here on, the dispatched code comes from the payload's duration rather than from
            // localTs.
            evt = track.duration;
            evt += timeBase;
            if (evt != expectedEvt) {
                this.stateListener.setSuccess(this.failureResult);
                return;
            }

            if (trackIndex != this.time1) {
                this.stateListener.setSuccess(this.failureResult);
                return;
            }

            long indexDelta = trackIndex - track.position;
            final boolean mode = this.bFlag;
            // In both modes this reduces to indexDelta != 0, so the payload's position must equal
            // its index.
            if (indexDelta + (mode ? this.opt1 : this.opt2) != (!mode ? this.opt2 : this.opt1)) {
                this.stateListener.setSuccess(this.failureResult);
                return;
            }
        }

        // The offsets are distinct, so at most one branch across the two chains matches; a code
        // that matches none reports nothing to the callback.
        if(evt == v)
            this.stateListener.onError(2321);
        else if(evt == this.retryCode)
            this.stateListener.onError(1324);

        else if(evt == this.custom)
            this.applyResult(track, 1763);
        else if(evt == secondaryCode)
            this.applyResult(track, 1346);
        if(evt == primaryCode) {
            this.applyResult(track, 1324);
        }
        else if(evt == openCode) {
            this.applyResult(track, 1763);
        }

        else if(evt == p) {
            this.applyResult(track, 1763);
        }
        else if(evt == checkedCode) {
            this.applyResult(track, 1324);
        }

        else if(evt == st) {
            this.stateListener.onError(2543);
        }
    }
}
