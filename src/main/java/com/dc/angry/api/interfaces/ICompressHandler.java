package com.dc.angry.api.interfaces;

/**
 * Registered under path "net" with extras named after MessageProtos.CompressType.
 */
public interface ICompressHandler {
    byte[] compress(byte[] src) throws CompressException;

    byte[] decompress(byte[] src) throws CompressException;

    class CompressException extends Exception {
        public CompressException(Throwable cause) {
            super(cause);
        }
    }
}
