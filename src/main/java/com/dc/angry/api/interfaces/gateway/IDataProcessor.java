/*
 * init takes the net config. getCompressType and getEncryptType report the MessageProtos types in
 * use, and the handler getters return the ICompressHandler or ICryptoHandler for a given type.
 * Each byte method applies one transform of the type it is given.
 */
package com.dc.angry.api.interfaces.gateway;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.ICompressHandler;
import com.dc.angry.api.interfaces.ICryptoHandler;
import com.dianchu.chaosgateway.MessageProtos;

/**
 * Compression and encryption of gateway message bodies.
 */
public interface IDataProcessor {
    void init(JSONObject netConfig);

    void releaseEncryptRefer();

    String genCPub();

    void setupSPub(String sPub);

    ICompressHandler getCompressHandler(MessageProtos.CompressType type);

    ICryptoHandler getEncryptHandler(MessageProtos.DataHandleType type);

    MessageProtos.CompressType getCompressType();

    MessageProtos.DataHandleType getEncryptType();

    byte[] encrypt(MessageProtos.DataHandleType type, byte[] data);

    byte[] decrypt(MessageProtos.DataHandleType type, byte[] data);

    byte[] compress(MessageProtos.CompressType type, byte[] data);

    byte[] decompress(MessageProtos.CompressType type, byte[] data);
}
