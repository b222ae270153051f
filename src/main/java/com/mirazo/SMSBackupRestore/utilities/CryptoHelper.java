package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the secrets kept in the settings (the Dropbox token, the e-mail password) with
 * AES-GCM. The key is made once per install and kept in a private preferences file of its own,
 * which the settings backup does not include, so restored settings need the secrets entered
 * again. Encrypted text is Base64 of the 12 byte IV followed by the ciphertext and tag.
 */
public final class CryptoHelper {

    private static final String KEY_PREFERENCES_NAME = "crypto_helper";
    private static final String KEY_PREFERENCE = "data_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;
    private static final int KEY_LENGTH_BITS = 256;

    private static Context sApplicationContext;
    private static SecretKey sKey;

    private CryptoHelper() {
    }

    /**
     * Gives access to the app's storage for the key; the application calls it when it starts.
     */
    public static synchronized void initialize(Context context) {
        sApplicationContext = context.getApplicationContext();
    }

    public static String encryptData(String data) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));

        byte[] result = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    /**
     * An empty value decrypts to the empty string. Text that was not encrypted with this
     * install's key throws.
     */
    public static String decryptData(String data) throws GeneralSecurityException {
        if (TextUtils.isEmpty(data)) {
            return "";
        }

        byte[] bytes;
        try {
            bytes = Base64.decode(data, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("The value is not encrypted data", e);
        }

        if (bytes.length <= IV_LENGTH) {
            throw new GeneralSecurityException("The value is not encrypted data");
        }

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, bytes, 0, IV_LENGTH));
        return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static synchronized SecretKey getKey() throws GeneralSecurityException {
        if (sKey != null) {
            return sKey;
        }

        if (sApplicationContext == null) {
            throw new GeneralSecurityException("CryptoHelper is not initialized");
        }

        SharedPreferences preferences = sApplicationContext.getSharedPreferences(KEY_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String storedKey = preferences.getString(KEY_PREFERENCE, null);

        if (storedKey == null) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(KEY_LENGTH_BITS);
            sKey = keyGenerator.generateKey();
            // Written synchronously: a key lost after encrypting would make the secret unreadable.
            if (!preferences.edit().putString(KEY_PREFERENCE, Base64.encodeToString(sKey.getEncoded(), Base64.NO_WRAP)).commit()) {
                sKey = null;
                throw new GeneralSecurityException("Could not store the encryption key");
            }
        } else {
            sKey = new SecretKeySpec(Base64.decode(storedKey, Base64.NO_WRAP), "AES");
        }

        return sKey;
    }
}
