package com.jaldarix.ludo.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts string to a defined secret key
 */
public class AesEncryptor {

    private SecretKeySpec keySpec;
    private byte[] keyBytes;

    /**
     * Get a sha-1 hash value from {@code myKey} to prepare the final secret key
     *
     * @param myKey Secret key
     */
    private void setKey(String myKey) {
        MessageDigest sha = null;
        try {
            Charset encoding = Charset.forName("UTF-8");
            keyBytes = myKey.getBytes(encoding.name());
            sha = MessageDigest.getInstance("SHA-1");
            keyBytes = sha.digest(keyBytes);
            keyBytes = Arrays.copyOf(keyBytes, 16);
            keySpec = new SecretKeySpec(keyBytes, "AES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encrypt strToEncrypt with secret as key
     *
     * @param strToEncrypt String to be encrypted
     * @param secret       Secret Key for encryption
     * @return Returns encrypted string
     */
    public String encrypt(String strToEncrypt, String secret) {
        try {
            setKey(secret);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            Charset encoding = Charset.forName("UTF-8");
            return Base64.encodeToString(cipher.doFinal(strToEncrypt.getBytes(encoding)), Base64.DEFAULT);
        } catch (Exception e) {
            System.out.println("Error while encrypting: " + e.toString());
        }
        return null;
    }
}
