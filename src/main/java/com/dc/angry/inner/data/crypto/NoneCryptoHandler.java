/*
 * Pass-through ICryptoHandler: payloads come back as the same arrays, and setKey and release do
 * nothing.
 */
package com.dc.angry.inner.data.crypto;

import com.dc.angry.api.interfaces.ICryptoHandler;
import com.dc.angry.base.apt.ano.ServiceProvider;

/**
 * NONE_HANDLE: data passes unchanged, so there is no key to exchange.
 */
@ServiceProvider(value = ICryptoHandler.class, extra = "NONE_HANDLE")
public class NoneCryptoHandler implements ICryptoHandler {

    @Override
    public String getKey(int owner) {
        // Gives null in place of a public key string, so whoever sends it must accept a missing
        // key.
        return null;
    }

    @Override
    public void setKey(int owner, String serverKey) {
    }

    @Override
    public byte[] encrypt(int owner, byte[] data) {
        return data;
    }

    @Override
    public byte[] decrypt(int owner, byte[] data) {
        return data;
    }

    @Override
    public void release(int owner) {
    }
}
