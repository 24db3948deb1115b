/*
 * Pass-through compression tagged "NONE_COMPRESS": both directions return the very array passed
 * in, so the caller's changes show on both sides.
 */
package com.dc.angry.inner.data.compress;

import com.dc.angry.api.interfaces.ICompressHandler;
import com.dc.angry.base.apt.ano.ServiceProvider;

@ServiceProvider(value = ICompressHandler.class, extra = "NONE_COMPRESS")
public class NoneCompressHandler implements ICompressHandler {

    @Override
    public byte[] compress(byte[] src) {
        return src;
    }

    @Override
    public byte[] decompress(byte[] src) {
        return src;
    }
}
