/*
 * Handles the app's password lock: a password is salted, hashed with SHA-1 and hex-encoded, and
 * checkUserLogOn compares the result with the hash stored in the "password" preference. The
 * outcome is kept in a static flag shared by the whole process. isUserLoggedOn reads that flag
 * only when the "password_enabled" preference is on, and logOut clears it.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordHelper {
    /**
     * Process-wide login state; it starts false in each new process, so the user must log in again
     * after a restart.
     */
    private static boolean mLoggedIn;
    private final static String Salt = "PASSWORD_SALT_PLACEHOLDER%s";

    /**
     * When hashing fails, this returns false but leaves the previous login state unchanged. A
     * missing stored hash never equals the computed one, so the check fails.
     */
    public static boolean checkUserLogOn(Context context, String password) {
        try {
            String formattedPassword = getSHA1Hash(context, password);
            String savedPassword = PreferenceHelper.getStringPreference(context, "password");
            if (formattedPassword.equals(savedPassword)) {
                mLoggedIn = true;
                return true;
            }
            mLoggedIn = false;
            return false;
        } catch (CustomException e) {
            return false;
        }
    }

    /**
     * Either failure shows a message dialog before throwing, so the CustomException follows a
     * message the user has already seen.
     */
    public static String getSHA1Hash(Context context, String plainText) throws CustomException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            String message = context.getString(R.string.could_not_encrypt_password);
            AlertDialogHelper.DisplayMessage(context, message);
            throw new CustomException(message);
        }

        // Add password salt before generating hash
        plainText = String.format(Salt, plainText);

        try {
            md.update(plainText.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            String message = context.getString(R.string.could_not_encrypt_password);
            AlertDialogHelper.DisplayMessage(context, message);
            throw new CustomException(message);
        }
        return convertToHex(md.digest());
    }

    public static boolean isUserLoggedOn(Context context) {
        if (PreferenceHelper.getBooleanPreference(context, "password_enabled")) {
            return mLoggedIn;
        }
        return true;
    }

    public static void logOut(Context context) {
        // we need to authenticate again
        mLoggedIn = false;
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first, so a 20-byte SHA-1 digest
     * yields 40 chars. For example, byte 0xAB (-85) gives "ab": the unsigned shift and mask turn
     * -85 into 10, then the low nibble is 11. The do-while runs exactly twice per byte, as
     * twoHalfBytes goes from 0 to 1.
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            int halfByte = (aData >>> 4) & 0x0F;
            int twoHalfBytes = 0;
            do {
                if (0 <= halfByte && halfByte <= 9)
                    buf.append((char) ('0' + halfByte));
                else
                    buf.append((char) ('a' + (halfByte - 10)));
                halfByte = aData & 0x0F;
            } while (twoHalfBytes++ < 1);
        }
        return buf.toString();
    }
}
