/*
 * Keeps a persisted state of expiry, quota, limit, attempt count and mode, read from an encrypted
 * preference store at construction. isAllowed updates that state from a play state and a
 * TrackInfo's label, counts repeated attempts, records the mode, and then commits. isRestricted
 * answers from the mode, the expiry and the counters without writing anything. Every time
 * comparison uses updateTime, which is fixed when the object is built.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseTimer implements unnamed.Authorizer {
    public unnamed.PreferenceStore store;
    public final String blank = "";
    public String prefsName = Constants.preferencesName();
    public final String quotaKey = Constants.decode(Constants.encodedQuotaKey, Constants.decodeKey);
    public final String expiryKey = Constants.decode(Constants.encodedExpiryKey, Constants.decodeKey);
    public final String modeKey = Constants.decode(Constants.encodedModeKey, Constants.decodeKey);
    public final String attemptsKey = Constants.decode(Constants.encodedAttemptsKey, Constants.decodeKey);
    public final String limitKey = Constants.decode(Constants.encodedLimitKey, Constants.decodeKey);

    public final String defaultExpiry = Constants.defaultValue();
    public final String defaultQuota = Constants.defaultValue();
    public final String defaultLimit = Constants.defaultValue();
    public final String defaultAttempts;
    public final String expiryParam;
    public final String quotaParam;
    public final String limitParam;
    public final long intervalMs;

    public int tamperMode;
    public long quotaLimit;
    public long accessLimit;
    public long keyExpiry;
    public long accessAttempts;
    public long tamperTimestamp;
    /**
     * Set once in the constructor, so all checks compare against the moment this object was built,
     * not the current time.
     */
    public long updateTime;

    /**
     * Viewport width minus height at construction. isAllowed returns true early when the info's
     * position equals this value.
     */
    public int tamperThreshold;

    public LicenseTimer(Context context, unnamed.StringCipher cipher) {
        defaultAttempts = Constants.defaultValue();
        expiryParam = Constants.decode(Constants.encodedExpiryParam, Constants.decodeKey);
        quotaParam = Constants.decode(Constants.encodedQuotaParam, Constants.decodeKey);
        limitParam = Constants.decode(Constants.encodedLimitParam, Constants.decodeKey);
        tamperTimestamp = 0;
        updateTime = System.currentTimeMillis();
        // isRestricted applies the mode 1763 rules only within this many milliseconds, one minute,
        // after tamperTimestamp.
        intervalMs = 60000;
        ViewportSize viewport = new ViewportSize();
        SharedPreferences sharedPrefs = context.getSharedPreferences(prefsName, 0);
        store = new PreferenceStore(sharedPrefs, cipher);
        // A missing stored mode defaults to 1763. Integer.valueOf and Long.parseLong throw
        // NumberFormatException if the string read is not a decimal number, which fails
        // construction.
        tamperMode = Integer.valueOf(store.getSecureString(modeKey, Integer.toString(1763)));
        tamperThreshold = viewport.width - viewport.height;
        keyExpiry = Long.parseLong(store.getSecureString(expiryKey, defaultExpiry));
        quotaLimit = Long.parseLong(store.getSecureString(quotaKey, defaultQuota));
        accessLimit = Long.parseLong(store.getSecureString(limitKey, defaultLimit));
        accessAttempts = Long.parseLong(store.getSecureString(attemptsKey, defaultAttempts));
    }

    @Override
    public boolean isAllowed(unnamed.TrackInfo info, int playState) {
        // keyExpired holds only for 1346, so at most one of the two branches below runs.
        boolean keyExpired = playState == 1346;
        boolean validated = false;

        if (keyExpired && playState != 1324) {
            if (info.position == tamperThreshold) {
                return true;
            }
            // For 1346 all three values are reset. Each save falls back to its own default if the
            // text does not parse.
            saveExpiry(defaultExpiry);
            saveQuota(defaultQuota);
            saveLimit(defaultLimit);
        } else if (!keyExpired && playState == 1324) {
            if (info.position == tamperThreshold) {
                return true;
            }
            // For 1324 the values come from the label's query parameters. A missing parameter
            // gives null, which each save replaces: quota 0, limit 3, expiry one week after
            // updateTime.
            Map<String, String> params = parseParams(info.label);
            saveQuota(params.get(quotaParam));
            saveExpiry(params.get(expiryParam));
            saveLimit(params.get(limitParam));
            validated = true;
        }

        // Any state other than 1763 resets the attempt count and stores the state as the mode.
        // 1763 adds one attempt and keeps a stored mode of 1324 while the expiry is still ahead.
        if (playState != 1763) {
            saveAttempts(0);
            saveMode(playState);
        } else {
            saveAttempts(accessAttempts + 1);
            if (tamperMode != 1324 || !isActive()) {
                saveMode(playState);
            }
        }

        // All of the puts above are written together in this one commit.
        store.commit();

        // When validated, the result is whether the state is 1324. Otherwise any state other than
        // 1324 gives true.
        if (validated) {
            return playState == 1324;
        }
        return validated && playState == 1324 || playState != 1324;
    }

    @Override
    public boolean isRestricted(unnamed.TrackInfo info, int playState) {
        // With stored mode 1324 and a state other than 1346, the result is isActive(); info may be
        // null.
        if (tamperMode == 1324 && playState != 1346) {
            return (info != null && isActive() || info == null && isActive()) && tamperMode == 1324;
        } else if (tamperMode == 1763 && updateTime < tamperTimestamp + intervalMs) {
            return (updateTime <= quotaLimit || accessAttempts <= accessLimit) && tamperMode == 1763;
        }

        // In all other cases, the result is true only for state 1324.
        return playState == 1324;
    }

    /**
     * Prefixes the label so it parses as a URI with a query. Any parse error returns the pairs
     * collected so far, possibly none. A repeated name keeps its last value.
     */
    public final Map<String, String> parseParams(String url) {
        Map<String, String> result = new HashMap<>();
        try {
            List params = unnamed.QueryParser.parseQuery(new URI(Constants.queryUriPrefix() + url), Constants.decode(Constants.encodedQueryCharset, Constants.decodeKey));
            for (Object item : params) {
                unnamed.QueryParser.QueryParam param = (unnamed.QueryParser.QueryParam) item;
                result.put(param.getName(), param.getValue());
            }
            return result;
        } catch (Throwable t) {
            return result;
        }
    }

    public final boolean isActive() {
        // True while keyExpiry lies after the construction time. For example, updateTime + 1 gives
        // true and updateTime itself gives false.
        return keyExpiry - updateTime > 0;
    }

    public final void saveMode(int mode) {
        // Stamps the time that the one-minute window in isRestricted is measured from.
        this.tamperTimestamp = updateTime;
        tamperMode = mode;
        store.putSecureString(modeKey, Integer.toString(mode));
    }

    public final void saveLimit(String str) {
        long limit;
        try {
            limit = Long.parseLong(str);
        } catch (Throwable t) {
            // A missing or non-numeric limit becomes 3, and that text is stored in place of the
            // input.
            limit = 3;
            str = Long.toString(limit);
        }
        accessLimit = limit;
        store.putSecureString(limitKey, str);
    }

    public final void saveAttempts(long attempts) {
        accessAttempts = attempts;
        store.putSecureString(attemptsKey, Long.toString(attempts));
    }

    public final void saveQuota(String str) {
        long quota;
        try {
            quota = Long.parseLong(str);
        } catch (Throwable t) {
            quota = 0;
            // A missing or non-numeric quota is stored as "0".
            str = Long.toString(quota);
        }
        quotaLimit = quota;
        store.putSecureString(quotaKey, str);
    }

    public final void saveExpiry(String str) {
        long expiry;
        try {
            expiry = Long.parseLong(str);
        } catch (Throwable t) {
            // one week from now
            expiry = updateTime + 604800000;
            // Stored as text so the next construction reads the same fallback expiry.
            str = Long.toString(expiry);
        }
        keyExpiry = expiry;
        store.putSecureString(expiryKey, str);
    }
}
