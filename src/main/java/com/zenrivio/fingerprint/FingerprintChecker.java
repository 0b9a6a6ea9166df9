/*
 * Runs fingerprint authentication tied to a user-authenticated Android Keystore AES key and
 * forwards the results to fingerprint listeners. startListening and stopListening post debounced
 * tasks on the UI thread. The start task checks hardware and settings, prepares the key store,
 * cipher and key once per instance, initialises the cipher for encryption and passes it to
 * FingerprintManager.authenticate. Callback events go to every registered FingerprintListener
 * unless stopped is set, which cancelListening raises before it cancels. The listener list is
 * static, so all instances share it.
 */
package com.zenrivio.fingerprint;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.biometric.AuthError;
import com.zenrivio.biometric.FingerprintLifecycle;
import com.zenrivio.biometric.FingerprintListener;
import com.zenrivio.wsstorage.StateManager;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerprintChecker implements FingerprintLifecycle {

	private final String TAG = "FingerPrintChecker";
	private final String keyName = "my_fp_key";
	/**
	 * Read once when the class loads, and every API-level branch checks this copy.
	 */
	private static int sdkVersion = Build.VERSION.SDK_INT;
	/**
	 * Static, so every instance notifies the same listeners; addListener keeps at most one entry.
	 */
	private static ListItemStore<FingerprintListener> listeners = new ListItemStore<FingerprintListener>();
	
	private final Context context;
	private KeyStore keyStore;
	private Cipher cipher;
	private FingerprintManager fingerprintManager;
	private CancellationSignal cancellationSignal;
	private FingerprintManager.CryptoObject cryptoObject;
	private KeyGenerator keyGenerator;

	private FingerprintManager.AuthenticationCallback authCallback;

	public FingerprintChecker(Context context) {
		// Keeps the application context rather than the one passed in, so the checker does not
		// hold a short-lived context.
		this.context = context.getApplicationContext();
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void startAuthentication(final FingerprintManager.CryptoObject crypto) {
		// A fresh signal is needed each run because cancelListening nulls the old one after
		// cancelling; clearing stopped lets this run's callbacks through again.
		cancellationSignal = new CancellationSignal();
		stopped = false;
		this.initAuthCallback();

		try {
			if (fingerprintManager != null) {
				// Set before authenticate so the delayed check below sees this run as active.
				authenticating.set(true);
				fingerprintManager.authenticate(crypto, cancellationSignal,
						0, authCallback, null);
				// Tell listeners if authentication is still running after a short delay
				UiThread.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (authenticating.get()) {
							for (FingerprintListener l : listeners.getItems()) {
								l.onAuthenticated();
							}
						}
					}
				}, 500);
			}
		} catch (SecurityException e) {
			// A SecurityException is only logged, and no listener hears of it.
			Log2.error(TAG, "", e);
		}
	}
	
	@SuppressLint("NewApi")
	public static boolean isFingerprintAvailable(Context context) {
		// Below API 23 FingerprintManager does not exist, so fingerprint is reported unavailable.
		if (sdkVersion >= Build.VERSION_CODES.M) {
			KeyguardManager keyguardManager = context
					.getSystemService(KeyguardManager.class);
			FingerprintManager fingerprintManager = context
					.getSystemService(FingerprintManager.class);
			boolean fingerprintHardware = false;
			// Any exception from the manager leaves fingerprintHardware false; both an enrolled
			// finger and a secure lock screen are required.
			try{
				fingerprintHardware = fingerprintManager.hasEnrolledFingerprints()&& fingerprintManager.isHardwareDetected();
			}catch(Exception e){}
			return (keyguardManager.isKeyguardSecure() && fingerprintHardware);
		} else {
			return false;
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private synchronized boolean prepareKeys() {
		boolean prepared = false;
		// Runs at most once per instance: keyInitialized is set even when a step fails, so later
		// calls return false without retrying.
		if (isAvailable() && !keyInitialized) {
			keyStore = this.createKeyStore();
			synchronized (cipherLock) {
				// A new cipher has to be initialised again, so cipherInitialized is reset under
				// the same lock initCipher uses.
				cipher = createCipher();
				cipherInitialized = false;
			}
			keyGenerator = createKeyGenerator();
			
			// Each factory returns null on failure, and the key is generated only when all three
			// exist.
			if(keyStore != null && cipher != null && keyGenerator != null){
				prepared = generateKey();
			}
			
			if (sdkVersion >= Build.VERSION_CODES.M) {
				// The manager is fetched only here, so startAuthentication does nothing until
				// prepareKeys has run.
				fingerprintManager = context
						.getSystemService(FingerprintManager.class);
			}
			
			keyInitialized = true;
		}

		return prepared;
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private boolean generateKey() {
		try {
			// Loading with null initialises the Android Keystore, which has no stream to read.
			keyStore.load(null);
			// The spec must match createCipher's AES/CBC/PKCS7 transformation, and requiring user
			// authentication makes the key usable only through a successful fingerprint check.
			keyGenerator.init(new KeyGenParameterSpec.Builder(keyName,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setUserAuthenticationRequired(true)
					.setEncryptionPaddings(
							KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
			keyGenerator.generateKey();
			
			return true;
		} catch (Exception e) {
			// Any failure in loading, init or generation gives false instead of throwing.
			return false;
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void initAuthCallback() {
		// Built once and reused by every later authenticate call.
		if (authCallback == null) {
			authCallback = new FingerprintManager.AuthenticationCallback() {

				@Override
				public void onAuthenticationError(int errMsgId,
						CharSequence errString) {
					// cancelListening sets stopped before cancelling, so the cancel error and any
					// late callbacks are not forwarded.
					if (stopped) {
						return;
					}

					AuthError err = new AuthError(errString.toString());
					// An error ends the run, so authenticating is cleared before listeners are
					// told.
					authenticating.set(false);
					for (FingerprintListener l : listeners.getItems()) {
						l.onError(err);
					}
				}

				@Override
				public void onAuthenticationFailed() {
					if (stopped) {
						return;
					}

					{
						// A rejected finger carries no text, so listeners get an empty message.
						AuthError err = new AuthError("");
						for (FingerprintListener l : listeners.getItems()) {
							l.onFailed(err);
						}
					}
				}

				@Override
				public void onAuthenticationHelp(int helpMsgId,
						CharSequence helpString) {
					if (stopped) {
						return;
					}

					// Help text goes through onFailed as well, carrying the framework's message.
					AuthError msg = new AuthError(helpString.toString());
					for (FingerprintListener l : listeners.getItems()) {
						l.onFailed(msg);
					}
				}

				@Override
				public void onAuthenticationSucceeded(
						FingerprintManager.AuthenticationResult result) {
					if (stopped) {
						return;
					}
					for (FingerprintListener l : listeners.getItems()) {
						l.onVerified(result);
					}
				}

			};

		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void cancelListening() {
		// Nulling the signal makes a second call a no-op until startAuthentication creates a new
		// one.
		if (cancellationSignal != null) {
			Log2.debug(TAG, "stopListeningFingerPrint");
			stopped = true;
			cancellationSignal.cancel();
			cancellationSignal = null;
		}
	}

	public void addListener(FingerprintListener listener) {
		if (listener != null) {
			// Only one listener is kept: existing ones are told onRemoved and dropped before the
			// new one is added. Null is ignored.
			for(FingerprintListener x : listeners.getItems()){
				x.onRemoved();
			}
			listeners.clear();
			listeners.add(listener);
		}
	}

	public boolean isAvailable() {
		return isFingerprintAvailable(context);
	}

	public void removeListener(FingerprintListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}

	}

	public boolean isEnabledInSettings() {
		boolean ret = false;
		if (isAvailable()) {
			// Both the stored switch and the StateManager option must be on; without hardware,
			// storage is not read.
			StorageManagerDelegate manager = new StorageManagerDelegate(context);
			EditableStorage storage = (EditableStorage) manager
					.getStorage("global.misc");
			boolean fingerprintEnabled = storage.getBoolean("fingerprint_enable", false); 

			boolean fpOptionEnabled = StateManager.getInstance(context).isFingerprintOptionEnabled();
			ret = fingerprintEnabled && fpOptionEnabled; 
		}

		return ret;
	}

	/**
	 * Read and written only inside the two tasks below, which run through UiThread.
	 */
	private boolean listening = false;
	/**
	 * Set when authenticate starts and cleared on an error; the delayed check in
	 * startAuthentication reads it.
	 */
	private AtomicBoolean authenticating = new AtomicBoolean(false);
	private boolean keyInitialized;
	private boolean stopped;
	private boolean cipherInitialized = false;
	/**
	 * Guards cipher and cipherInitialized between prepareKeys and initCipher.
	 */
	private Object cipherLock = new Object();

	private Runnable startListenTask = new Runnable() {

		@Override
		public void run() {
			// The listening check stops a second start from authenticating again while a run is
			// active; stopListenTask clears it.
			if (isEnabledInSettings() && !listening) {
				prepareKeys();
				startListenFingerPrint();
				listening = true;
			}
		}

	};
	
	private Runnable stopListenTask = new Runnable() {

		@Override
		public void run() {
			if (listening) {
				cancelListening();
				listening = false;
			}
		}

	};

	@Override
	public void startListening() {
		// Repeated startListening calls within 200 ms collapse into one start.
		UiThread.removeCallbacks(startListenTask);
		Log2.debug(TAG, "startListen");
		UiThread.postDelayed(startListenTask, 200);
	}

	@Override
	public void stopListening() {
		// Dropping the pending start means a start followed by a stop within 200 ms never
		// authenticates.
		UiThread.removeCallbacks(startListenTask);
		UiThread.post(stopListenTask);
	}

	public KeyStore createKeyStore() {
		KeyStore keyStore = null;
		
		try {
			keyStore = KeyStore.getInstance("AndroidKeyStore");
		} catch (KeyStoreException ke) {
			// Returns null after logging, which prepareKeys checks before generating the key.
			Log2.error(TAG, "", ke);
		}
		
		return keyStore;
	}
	
	public KeyGenerator createKeyGenerator() {
		KeyGenerator generator = null;
		
		try {
			// AES key generator from the Android Keystore provider; null when the algorithm or
			// provider is missing.
			generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		} catch (NoSuchAlgorithmException e) {
			Log2.error(TAG, "", e);
		} catch (NoSuchProviderException e) {
			Log2.error(TAG, "", e);
		}
		
		return generator;
	}
	
	public Cipher createCipher() {
		Cipher cipher = null;
		
		try {
			// Builds AES/CBC/PKCS7Padding, matching the block mode and padding in generateKey's
			// spec.
			cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
					+ KeyProperties.BLOCK_MODE_CBC + "/"
					+ KeyProperties.ENCRYPTION_PADDING_PKCS7);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			Log2.error(TAG, "", e);
		}
		
		return cipher;
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	public boolean initCipher() {
		// Also returns true when the cipher was already initialised, so repeated starts reuse it.
		boolean inited = true;
		
		try {
			SecretKey key;
			keyStore.load(null);
			
			synchronized (this.cipherLock) {
				// Init happens once per cipher object; prepareKeys resets the flag when it makes a
				// new one.
				if(!cipherInitialized){
					key = (SecretKey) keyStore.getKey(keyName, null);
					cipher.init(Cipher.ENCRYPT_MODE, key);
					cipherInitialized = true;
				}
			}
		} catch (Exception e) {
			// Any exception, for example a missing key or a key store that was never created, is
			// logged and returns false, so no authentication starts.
			Log2.error(TAG, "", e);
			inited = false;
		} 
      
      return inited;
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	public void startListenFingerPrint() {		
		if (initCipher()) {
			Log2.debug(TAG, "startToListenFingerPrint");
			// The CryptoObject wraps the encrypt-mode cipher so a successful authenticate unlocks
			// this key.
			cryptoObject = new FingerprintManager.CryptoObject(cipher);
			this.startAuthentication(cryptoObject);
		}
	}
}
