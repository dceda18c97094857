/*
 * Lazily creates one shared instance over the "com.google.android.gms.signin" preferences and
 * reads a default account in two lookups: the default key yields a string that is joined into a
 * second key, whose stored JSON is then parsed. Preference reads are serialized by a per-instance
 * lock.
 */
package app.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class SignInAccountCache {
	private static final Lock INSTANCE_LOCK = new ReentrantLock();
	private static SignInAccountCache instance;
	private final SharedPreferences prefs;
	private final Lock prefsLock = new ReentrantLock();

	private SignInAccountCache(Context ctx) {
		this.prefs = ctx.getSharedPreferences("com.google.android.gms.signin", 0);
	}

	/**
	 * The lock makes creation happen once across threads; the application context is stored, and
	 * the context passed on later calls is ignored once the instance exists.
	 */
	public static SignInAccountCache getInstance(Context ctx) {
		Objects.requireNonNull(ctx, "null reference");
		INSTANCE_LOCK.lock();
		try {
			if (instance == null) {
				instance = new SignInAccountCache(ctx.getApplicationContext());
			}

			SignInAccountCache cached = instance;
			return cached;
		} finally {
			INSTANCE_LOCK.unlock();
		}
	}

	private final String readString(String key) {
		this.prefsLock.lock();

		String value;
		try {
			value = this.prefs.getString(key, null);
		} finally {
			this.prefsLock.unlock();
		}

		return value;
	}

	/**
	 * Returns null when the default string is empty or absent, when no JSON is stored under the
	 * derived key, or when parsing throws JSONException.
	 */
	public GoogleSignInAccount getDefaultAccount() {
		String accountEmail = this.readString("defaultGoogleSignInAccount");
		String accountJsonKey;
		if (!TextUtils.isEmpty(accountEmail)) {
			int capacity = BuilderSizes.capacityFor(accountEmail, 20);
			// For a stored value "a@b" the key becomes "googleSignInAccount:a@b".
			accountJsonKey = (new StringBuilder(capacity)).append("googleSignInAccount").append(":").append(accountEmail).toString();
		} else {
			accountJsonKey = null;
		}
		String accountJson = null;
		if (accountJsonKey != null) {
			accountJson = this.readString(accountJsonKey);
		}
		if (accountJson != null) {
			try {
				return GoogleSignInAccount.I(accountJson);
			} catch (JSONException e) {
				// ignore invalid JSON
				return null;
			}
		} else {
			return null;
		}
	}
}
