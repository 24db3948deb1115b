/*
 * Zstandard compression for the ICompressHandler tagged "ZSTD". Any failure from the library,
 * whether a checked exception, a runtime exception or an error, is rethrown as CompressException.
 */
package com.dc.angry.inner.data.compress;

import com.dc.angry.api.interfaces.ICompressHandler;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.github.luben.zstd.Zstd;
import com.github.luben.zstd.ZstdInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@ServiceProvider(value = ICompressHandler.class, extra = "ZSTD")
public class ZstdCompressHandler implements ICompressHandler {

    @Override
    public byte[] compress(byte[] src) throws CompressException {
        try {
            // One-shot call that builds the whole compressed output in memory.
            return Zstd.compress(src);
        } catch (Throwable e) {
            throw new CompressException(e);
        }
    }

    /**
     * 流式解压，帧头中没有原始长度的数据也能解
     */
    @Override
    public byte[] decompress(byte[] src) throws CompressException {
        try (ZstdInputStream in = new ZstdInputStream(new ByteArrayInputStream(src))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Output is copied at most 4096 bytes per read; e.g. a 10000-byte result takes at
            // least three reads (4096, 4096, 1808) before read returns -1.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } catch (Throwable e) {
            throw new CompressException(e);
        }
    }
}
