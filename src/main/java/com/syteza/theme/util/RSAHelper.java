/*
 * Encrypts a string with an RSA public key read from the app's assets and returns the result as
 * Base64 text. The public entry point opens the PEM asset. readKey strips the dash-led header and
 * footer lines and joins the body, loadPublicKey decodes that Base64 body as an X.509 key, and the
 * private encryptData runs RSA with PKCS#1 v1.5 padding. Failures at any stage are printed and end
 * in a null result rather than an exception.
 */
package com.syteza.theme.util;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import libcore.io.IoUtils;

public class RSAHelper {
    private static byte[] encryptData(byte[] plainData, PublicKey publicKey) {
        try {
            // PKCS#1 v1.5 padding costs 11 bytes, so a 2048-bit key accepts at most 245 input
            // bytes; longer input makes doFinal throw and this method return null.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(plainData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    private static PublicKey loadPublicKey(String publicKeyStr) throws Exception {
        try {
            byte[] buffer = Base64.decode(publicKeyStr, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
            // Each failure below is rethrown as a plain Exception with a short message, so callers
            // get the message but not the original cause.
            return (RSAPublicKey) keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException nsae) {
            throw new Exception("No such algorithm");
        } catch (InvalidKeySpecException ikse) {
            throw new Exception("Invalid public key");
        } catch (NullPointerException npe) {
            throw new Exception("Public key is empty");
        }
    }
    private static PublicKey loadPublicKey(InputStream in) throws Exception {
        try {
            return loadPublicKey(readKey(in));
        } catch (IOException ioe) {
            throw new Exception("reading input stream of public key error");
        } catch (NullPointerException npe) {
            throw new Exception("input stream of public key is empty");
        }
    }
    private static String readKey(InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String readLine = null;
        StringBuilder sb = new StringBuilder();
        while ((readLine = br.readLine()) != null) {
            // Lines starting with '-' are the PEM BEGIN and END markers; the other lines are
            // joined without newlines into one Base64 string.
            if (readLine.charAt(0) != '-') {
                sb.append(readLine);
            }
        }
        return sb.toString();
    }
    public static String encryptData(Context context, String data) {
        String encryptData = null;
        InputStream publicKeyIn = null;
        try {
            publicKeyIn = context.getResources().getAssets().open("rsa_public_key.pem");
            PublicKey publicKey = loadPublicKey(publicKeyIn);
            byte[] encryptByte = encryptData(data.getBytes("UTF-8"), publicKey);
            // Base64.DEFAULT inserts line breaks into long output, so the returned text can span
            // several lines.
            encryptData = new String(Base64.encode(encryptByte, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(publicKeyIn);
        }
        return encryptData;
    }
}
