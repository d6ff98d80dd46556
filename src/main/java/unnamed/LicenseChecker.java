/*
 * Gathers the inputs of a licence check, each with a fallback instead of an exception: the key
 * text from a file on external storage, the device id from the service, and an account name. check
 * reads only the key and returns null on both of its paths.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Environment;

import com.ralbenex.mp.NeutronMPService;

import java.io.File;
import java.io.FileInputStream;

/**
 * The licence of this device: the pair it is tied to (device id and account, as the activation
 * screen NeutronMPPayPP shows them) and the key stored in the file "license.key" in the app's
 * folder on external storage (Android/data/&lt;package&gt;), which activation creates.
 * check() is what NeutronMP.verifyLicense runs at start: it answers the verified licence, or null,
 * on which the process ends. No key is made here.
 */
public class LicenseChecker {

	public static final String KEY_FILE = "license.key";

	/** The key file is a short text; anything longer is not a key. */
	public static final int MAX_KEY_LENGTH = 64 * 1024;

	public final Context context;

	public LicenseChecker(final Context context) {
		// Keeps the application context when one exists, so the checker holds no activity;
		// otherwise it keeps the given context, possibly null, which the getters handle.
		final Context app = (context != null) ? context.getApplicationContext() : null;
		this.context = (app != null) ? app : context;
	}

	/**
	 * The verified licence, or null. A key is valid only for the device id and account it was
	 * generated for, and only the activation service can tell whether it was: the program carries
	 * no verifier, so no key read here can be verified and every case ends in null, with or
	 * without a key file.
	 */
	public String check() {
		// Passing null makes a missing or unreadable key arrive as null.
		final String key = getLicenseKey(null);
		if (key == null)
			return null; // not activated on this device
		// A key is present but cannot be verified here: it is refused like a wrong one.
		return null;
	}

	/**
	 * The primary account's name: the first Google account, or the first account of any type when
	 * there is none, or "" when none can be read (no context, no accounts, or GET_ACCOUNTS denied).
	 */
	public String getAccount() {
		if (context == null)
			return "";
		try {
			final AccountManager manager = AccountManager.get(context);
			// A missing permission can mean an exception or an empty array; both end in "" below.
			Account[] accounts = manager.getAccountsByType("com.google");
			if (accounts == null || accounts.length == 0)
				accounts = manager.getAccounts();
			// A null name is skipped as if there were no account.
			if (accounts != null && accounts.length > 0 && accounts[0].name != null)
				return accounts[0].name;
		} catch (final Throwable e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The device id the service reports (NeutronMPService.getDeviceId), or "" without a context.
	 */
	public String getDeviceId() {
		if (context == null)
			return "";
		// A null id from the service becomes "", so callers never get null.
		final String id = NeutronMPService.getDeviceId(context);
		return (id != null) ? id : "";
	}

	/**
	 * The folder that holds the key file, e.g. /storage/emulated/0/Android/data/com.ralbenex.mp.
	 */
	public File getKeyDirectory() {
		// Without a context the package name falls back to DialogKind.PACKAGE.
		final String pkg = (context != null) ? context.getPackageName() : DialogKind.PACKAGE;
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + pkg);
	}

	/**
	 * The stored key's text, trimmed, or defaultValue when the file is missing, empty, too long or
	 * unreadable.
	 */
	public String getLicenseKey(final String defaultValue) {
		FileInputStream in = null;
		try {
			final File file = new File(getKeyDirectory(), KEY_FILE);
			// The size test comes first, so the allocation below is bounded by 65536 bytes and the
			// int cast can't overflow.
			if (!file.isFile() || file.length() == 0 || file.length() > MAX_KEY_LENGTH)
				return defaultValue;
			final byte[] data = new byte[(int) file.length()];
			in = new FileInputStream(file);
			int read = 0;
			// read may return fewer bytes than asked, so it loops until the buffer is full.
			while (read < data.length) {
				final int n = in.read(data, read, data.length - read);
				// A file that shrank after its length was taken ends early, and only the bytes
				// read are decoded.
				if (n < 0)
					break;
				read += n;
			}
			// Whitespace-only content trims to empty and so counts as no key.
			final String key = new String(data, 0, read, "UTF-8").trim();
			return (key.length() != 0) ? key : defaultValue;
		} catch (final Throwable e) {
			// Any error, unreadable storage included, gives defaultValue.
			e.printStackTrace();
			return defaultValue;
		} finally {
			// The stream is closed on every path; a close failure is only printed.
			if (in != null) {
				try {
					in.close();
				} catch (final Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
}
