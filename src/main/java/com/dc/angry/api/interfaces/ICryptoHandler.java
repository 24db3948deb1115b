package com.dc.angry.api.interfaces;

/**
 * Registered under path "net" with extras named after MessageProtos.DataHandleType. owner keys the
 * per-caller state (the caller's hashCode).
 */
public interface ICryptoHandler {
    /**
     * The client public key sent as Gw-Cpub.
     */
    String getKey(int owner) throws Exception;

    /**
     * The server public key received as Gw-Spub.
     */
    void setKey(int owner, String serverKey) throws Exception;

    byte[] encrypt(int owner, byte[] data) throws Exception;

    byte[] decrypt(int owner, byte[] data) throws Exception;

    void release(int owner);
}
