/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding. getSecretKey makes a
 * 256-bit key on first use, stores it Base64-encoded in a private preferences file and returns
 * that same key on later calls; encode and decode take it as their key. encode puts a fresh
 * 16-byte IV in front of the ciphertext and decode reads it back from there.
 */
package com.lorretix.e_medicinepatient.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static android.content.Context.MODE_PRIVATE;

/**
 * Encrypts downloaded files with an AES key made once per install and kept in the app's
 * SharedPreferences. Each encoded file starts with the random IV it was encrypted with.
 */
public class EncryptDecryptUtils
{
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private final SharedPreferences sharedPreferences;

    private EncryptDecryptUtils(Context context)
    {
        // The application context is used, so an instance holds no reference to a screen.
        sharedPreferences = context.getApplicationContext().getSharedPreferences("Encryption", MODE_PRIVATE);
    }

    public static EncryptDecryptUtils getInstance(Context context)
    {
        return new EncryptDecryptUtils(context);
    }

    public SecretKey getSecretKey() throws NoSuchAlgorithmException
    {
        String encodedKey = sharedPreferences.getString("secret_key", null);
        if (encodedKey == null)
        {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(ALGORITHM);
            keyGenerator.init(256);
            SecretKey secretKey = keyGenerator.generateKey();
            // NO_WRAP keeps the stored key on one line, and the decode below uses the same flag to
            // read it back.
            sharedPreferences.edit().putString("secret_key", Base64.encodeToString(secretKey.getEncoded(), Base64.NO_WRAP)).apply();
            return secretKey;
        }
        return new SecretKeySpec(Base64.decode(encodedKey, Base64.NO_WRAP), ALGORITHM);
    }

    public static byte[] encode(SecretKey secretKey, byte[] fileData) throws Exception
    {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(fileData);
        // copyOf pads the IV out to the full length, leaving room after it for the ciphertext;
        // e.g. 100 bytes of data pad to 112, giving 16 + 112 = 128 bytes.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    public static byte[] decode(SecretKey secretKey, byte[] fileData) throws Exception
    {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(fileData, 0, IV_LENGTH));
        // Only the bytes after the IV are decrypted; data shorter than 16 bytes throws when the IV
        // is taken.
        return cipher.doFinal(fileData, IV_LENGTH, fileData.length - IV_LENGTH);
    }
}
