/*
 * Checks at runtime whether the host app carries a valid license key in its manifest metadata.
 * shouldBlock runs verifySignature, which picks a prefix according to which named classes can be
 * loaded, joins it with the package name, hashes the result through a reflectively loaded class
 * and compares the formatted digest with the key. The outcome is kept in three static flags shared
 * by every caller. Failures are logged and also posted to the main thread as an ErrorReporter.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorReporter;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;

public class LicenseChecker {

	/**
	 * Created on first use over the main looper, so anything posted through it runs on the main
	 * thread whatever thread called reportError.
	 */
	private static Handler mainHandler;
	private static final String encodedValueA = Application.decodeString("");
	private static final String encodedValueB = Application.decodeString("");
	private static final String encodedValueC = Application.decodeString("");
	private static final String encodedValueD = Application.decodeString("");
	private static final String encodedValueE = Application.decodeString("");
	private static final String encodedValueF = Application.decodeString("");
	private static final String encodedValueG = Application.decodeString("");
	private static final String encodedValueH = Application.decodeString("");
	private static final String encodedValueI = Application.decodeString("");
	private static final String encodedValueJ = Application.decodeString("");
	private static final String encodedValueK = Application.decodeString("");
	private static final String encodedValueL = Application.decodeString("");
	private static final String encodedValueM = Application.decodeString("");
	private static final String encodedValueN = Application.decodeString("");
	private static final String encodedValueO = Application.decodeString("");
	private static final String encodedValueP = Application.decodeString("");
	private static final String encodedValueQ = Application.decodeString("");
	private static final String encodedValueR = Application.decodeString("");
	private static final String encodedValueS =Application.decodeString("");

	/**
	 * Set by markChecked before the comparison, and cleared again after a failed check on a
	 * non-debuggable app; while it is false, every shouldBlock call re-runs verification.
	 */
	private static boolean checked = false;
	/**
	 * Only readLicenseKey sets this, and nothing here resets it, so it stays true once a key has
	 * been seen.
	 */
	private static boolean hasLicenseKey = false;
	private static boolean licensed = false;

	public static Handler getMainHandler() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}

	/**
	 * Run the local license verification.
	 */
	public static void checkLicense(final Context ctx) {
		// The boolean result is dropped; this call only fills the static flags and triggers any
		// error reporting.
		LicenseChecker.shouldBlock(ctx);
	}

	/**
	 * Error scream and shout reporting.
	 */
	private static void reportError(Context context, String msg1, String msg2) {
		// Builds one boxed message (a header with msg1 and the package, a row with msg2, an extra
		// row on debuggable builds, then a closing piece), logs it at error level, then hands both
		// messages to ErrorReporter on the main thread.
		StringBuffer sb = new StringBuffer();
		String targetPackage = context.getPackageName();
		sb.append(TSLog.header(msg1 + Application.decodeString("") + targetPackage));
		sb.append(TSLog.boxRow(msg2));
		if (isDebuggable(context)) {
			sb.append(TSLog.boxRow(Application.decodeString("")));
		}
		sb.append(Application.decodeString(""));
		Log.e(Application.decodeString(""), sb.toString());
		getMainHandler().post(new ErrorReporter(context, msg1, msg2));
	}

	/**
	 * Test for existence of a specific class by name
	 */
	private static boolean isClassPresent(String className) {
		try {
			// Only ClassNotFoundException maps to false; any other error thrown while loading the
			// class reaches the caller.
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	private static boolean hasPrimaryHookClass() {
		return (isClassPresent(Application.decodeString(""))
			|| isClassPresent(Application.decodeString("")));
	}

	/**
	 * Verifies the license once (until a failed check is reset) and returns true when the
	 * app is debuggable or a license key was found and verified.
	 */
	public static boolean shouldBlock(Context ctx) {
		if (!checked) {
			licensed = LicenseChecker.verifySignature(ctx);
		}
		// A debuggable app passes even when verification failed: with no key, checked stays true
		// and this returns true, while a non-debuggable app returns false and is re-checked and
		// re-reported on the next call.
		return isDebuggable(ctx) || (checked && hasLicenseKey && licensed);
	}

	/**
	 * Any reflective or hashing failure is logged and yields null, which verifySignature treats
	 * the same as a mismatch.
	 */
	private static byte[] computeHash(String str) {
		try {
			Class<?> hashClass = Class.forName(Application.decodeString(""));
			Method factoryMethod = hashClass.getMethod(Application.decodeString(""), new Class[] {String.class});
			Method hashMethod = hashClass.getMethod(Application.decodeString(""), new Class[] {byte[].class});

			// Obtain an instance through the static factory, then hash the bytes of the input
			return (byte[]) hashMethod.invoke(factoryMethod.invoke(hashClass, Application.decodeString("")), new Object[] {str.getBytes(Application.decodeString(""))});
		} catch (ClassNotFoundException e) {
			Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
		} catch (NoSuchMethodException e) {
			Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
		} catch (IllegalAccessException e) {
			Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
		} catch (InvocationTargetException e) {
			Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
		} catch (Exception e) {
			Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
		}
		return null;
	}

	private static boolean hasQuaternaryHookClass() {
		return (isClassPresent(Application.decodeString("")));
	}

	private static boolean hasSecondaryHookClass() {
		return (isClassPresent(Application.decodeString("")) ||
			isClassPresent(Application.decodeString("")));
	}

	private static boolean hasTertiaryHookClass() {
		return (isClassPresent(Application.decodeString("")) ||
			isClassPresent(Application.decodeString("")));
	}

	/**
	 * Reads an int constant from a named static field of ApplicationInfo and tests it against the
	 * app's own flags; a missing package, field or access failure all give false.
	 */
	private static boolean isDebuggable(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		String packageName = ctx.getPackageName();
		int flags = 0;
		try {
			ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);

			try {
				Field field = ApplicationInfo.class.getDeclaredField(Application.decodeString(""));
				// For a static field the object passed to getInt is ignored.
				field.getInt(field);
				flags = field.getInt(field);
				if ((ai.flags & flags) != 0) {
					return true;
				}
			} catch (NoSuchFieldException e) {
				TSLog.logger.error(TSLog.error(e.getMessage()));
			} catch (IllegalAccessException e) {
				TSLog.logger.error(TSLog.error(e.getMessage()));
			}
		} catch (PackageManager.NameNotFoundException e) {
			// silenced
		}
		return false;
	}

	private static void markChecked() {
		checked = true;
	}

	/**
	 * Compare a hash built from the package name with the license key
	 */
	private static boolean verifySignature(Context ctx) {
		// The first matching group, tested in the order primary, tertiary, secondary, quaternary,
		// replaces this default, so the key that verifies depends on which classes are loadable.
		String param = Application.decodeString("");
		if (hasPrimaryHookClass()) {
			param = Application.decodeString("");
		} else if (hasTertiaryHookClass()) {
			param = Application.decodeString("");
		} else if (hasSecondaryHookClass()) {
			param = Application.decodeString("");
		} else if (hasQuaternaryHookClass()) {
			param = Application.decodeString("");
		}
		String targetPackage = ctx.getPackageName();
		String secret = LicenseChecker.readLicenseKey(ctx);
		boolean isDebuggable = isDebuggable(ctx);

		// Marked before the comparison so a success leaves checked true; the failure paths below
		// undo it unless the app is debuggable.
		markChecked();

		if (secret != null) {
			String payload = param + Application.decodeString("")
				+ targetPackage + Application.decodeString("") + Application.decodeString("");
			try {
				byte[] digest = computeHash(payload);

				if (digest != null) {
					// Signum 1 makes the digest read as a non-negative number; for a 32-byte
					// digest the width inserted into the format is 64.
					BigInteger bi = new BigInteger(1, digest);
					String hex = String.format(Application.decodeString("") + (digest.length * 2) + Application.decodeString(""), bi);
					// Case is ignored, so a key written in upper or lower case matches the same
					// digest.
					if (hex.equalsIgnoreCase(secret)) {
						return true;
					}
				}
			} catch (Exception e) {
				Log.e(Application.decodeString(""), TSLog.error(Application.decodeString("") + e.getMessage()));
			}
			// Reached on a mismatch, a null digest or an exception; the message includes the key
			// read from metadata.
			reportError(ctx, Application.decodeString(""), Application.decodeString("") + secret);

			// Debuggable apps keep checked true and verify only once; others clear it so
			// shouldBlock verifies again on each call.
			if (!isDebuggable) {
				checked = false;
			}
			return false;
		}
		// Reached when neither metadata key held a string value.
		reportError(ctx, Application.decodeString(""), Application.decodeString(""));

		if (!isDebuggable) {
			checked = false;
		}
		return false;
	}

	/**
	 * Two metadata keys are tried in order and the first present one wins; Bundle.getString gives
	 * null when the stored value is not a String, which counts as no key.
	 */
	private static String readLicenseKey(Context context) {
		String secret = null;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
				context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = info.metaData;
			if (bundle != null) {
				if (bundle.containsKey(Application.decodeString(""))) {
					secret = bundle.getString(Application.decodeString(""));
				} else if (bundle.containsKey(Application.decodeString(""))) {
					secret = bundle.getString(Application.decodeString(""));
				}
				if (secret != null)	 {
					hasLicenseKey = true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package is reported and null returned, taking the no-key path in
			// verifySignature.
			reportError(context, Application.decodeString(""), e.getMessage());
		}
		return secret;
	}
}
