package com.velnovel.nauticalnav;

import android.annotation.SuppressLint;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts strings with the configured AES key and IV.
 */
public class Encryptor
{
    /**
     * Returns an encrypted cipher for the specified string using an
     * AES/CBC/PKCS5PADDING transformation, or null on failure.
     */
    public static @SuppressLint("TrulyRandom")byte[] encrypt(String clearText)
    {
        byte[] cipherText = null;

        try
        {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(Config.aesIv);
            SecretKeySpec newKey = new SecretKeySpec(Config.aesKey, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);
            cipherText = cipher.doFinal(clearText.getBytes());
        }
        catch (Exception ex)
        {
            System.out.println("[Exception]:" + ex.getMessage());
        }

        return cipherText;
    }
}
