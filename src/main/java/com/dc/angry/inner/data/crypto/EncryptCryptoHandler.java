/*
 * Encrypts and decrypts payloads per owner id after a key exchange. For each owner the order is
 * getKey, which makes and returns a fresh public key, then setKey with the peer's answer, which
 * turns the stored pair into a session key, then any number of encrypt and decrypt calls, and
 * finally release. Both maps are concurrent, so different owners can run this flow on separate
 * threads.
 */
package com.dc.angry.inner.data.crypto;

import android.util.Base64;

import com.dc.angry.api.interfaces.ICryptoHandler;
import com.dc.angry.base.apt.ano.ServiceProvider;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * ENCRYPTION: per owner, an ECDH (secp256r1) exchange gives an AES-128 key (the first 16 bytes
 * of SHA-256 over the shared secret). Each payload is a random 12-byte IV followed by the AES/GCM
 * ciphertext with its 128-bit tag. Public keys travel as Base64 X.509 encodings.
 */
@ServiceProvider(value = ICryptoHandler.class, extra = "ENCRYPTION")
public class EncryptCryptoHandler implements ICryptoHandler {
    /**
     * GCM nonce size in bytes; encrypt writes this many bytes as the payload prefix and decrypt
     * reads the same count back.
     */
    private static final int IV_LENGTH = 12;

    /**
     * Key pairs waiting for the peer's answer; setKey removes the pair, so one pair serves a
     * single exchange.
     */
    private final Map<Integer, KeyPair> mClientKeys = new ConcurrentHashMap<>();
    /**
     * Agreed AES keys; encrypt and decrypt reach them only through sessionKey.
     */
    private final Map<Integer, SecretKey> mSessionKeys = new ConcurrentHashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    @Override
    public String getKey(int owner) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"), mRandom);
            KeyPair pair = generator.generateKeyPair();
            // A repeat call replaces the earlier pair and drops any session key, so the owner must
            // finish a new exchange before encrypting again.
            mClientKeys.put(owner, pair);
            mSessionKeys.remove(owner);
            return Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("EC key generation failed", e);
        }
    }

    /**
     * A handshake answer without a server key means the gateway does not encrypt this session.
     */
    @Override
    public void setKey(int owner, String serverKey) {
        // Both entries are cleared before the answer is checked, so an empty answer leaves the
        // owner without a session key, and encrypt or decrypt for it then throw.
        KeyPair pair = mClientKeys.remove(owner);
        mSessionKeys.remove(owner);
        if (serverKey == null || serverKey.isEmpty()) {
            return;
        }
        // A non-empty answer with no pending pair means setKey ran without a prior getKey, or ran
        // twice for one getKey.
        if (pair == null) {
            throw new IllegalStateException("no client key for owner " + owner);
        }
        try {
            PublicKey serverPub = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(serverKey, Base64.NO_WRAP)));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(pair.getPrivate());
            agreement.doPhase(serverPub, true);
            // SHA-256 yields 32 bytes; the first 16 become the AES-128 key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
            mSessionKeys.put(owner, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("key agreement failed", e);
        }
    }

    @Override
    public byte[] encrypt(int owner, byte[] data) {
        try {
            // A fresh random IV for each call, since GCM must not reuse an IV under the same key.
            byte[] iv = new byte[IV_LENGTH];
            mRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, sessionKey(owner), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(data);
            // The layout is IV, then ciphertext and tag; e.g. 100 bytes of data give 116 sealed
            // bytes and a 128-byte payload.
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    @Override
    public byte[] decrypt(int owner, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are taken as the IV and the rest is opened; a tag mismatch is a
            // GeneralSecurityException and so comes out as IllegalStateException.
            cipher.init(Cipher.DECRYPT_MODE, sessionKey(owner), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("decrypt failed", e);
        }
    }

    @Override
    public void release(int owner) {
        mClientKeys.remove(owner);
        mSessionKeys.remove(owner);
    }

    private SecretKey sessionKey(int owner) {
        SecretKey key = mSessionKeys.get(owner);
        if (key == null) {
            throw new IllegalStateException("no session key for owner " + owner);
        }
        return key;
    }
}
