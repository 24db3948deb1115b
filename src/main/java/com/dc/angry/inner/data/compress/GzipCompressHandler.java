/*
 * Compresses and decompresses byte arrays in the gzip format for the ICompressHandler service
 * registered under "GZIP". The public methods wrap any Throwable from the static helpers,
 * including a NullPointerException on null input, in a CompressException, so callers handle one
 * exception type.
 */
package com.dc.angry.inner.data.compress;

import com.dc.angry.api.interfaces.ICompressHandler;
import com.dc.angry.base.apt.ano.ServiceProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@ServiceProvider(value = ICompressHandler.class, extra = "GZIP")
public class GzipCompressHandler implements ICompressHandler {

    /**
     * 压缩
     */
    @Override
    public byte[] compress(byte[] src) throws CompressException {
        try {
            // compressForGzip returns null instead of throwing when an IOException occurs, so this
            // can return null without a CompressException.
            return compressForGzip(src);
        } catch (Throwable e) {
            throw new CompressException(e);
        }
    }

    /**
     * 解压
     */
    @Override
    public byte[] decompress(byte[] src) throws CompressException {
        try {
            return decompressForGzip(src);
        } catch (Throwable e) {
            throw new CompressException(e);
        }
    }

    /**
     * 压缩
     */
    private static byte[] compressForGzip(byte[] data) {
        try {
            // 创建一个新的 byte 数组输出流
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // 创建一个 GZIPOutputStream 对象
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(
                    byteArrayOutputStream);
            // 使用 GZIPOutputStream 对象写数据
            gzipOutputStream.write(data);
            // Closing the gzip stream writes the remaining compressed data and the gzip trailer;
            // reading the buffer before this would give incomplete output.
            gzipOutputStream.close();
            byte[] output = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.flush();
            byteArrayOutputStream.close();
            return output;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解压
     */
    private static byte[] decompressForGzip(byte[] data) throws IOException {
        try {
            // 创建一个新的输出流
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // 创建一个新的输入流
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                    data);
            // 创建 gzip 输入流
            GZIPInputStream gzipInputStream = new GZIPInputStream(
                    byteArrayInputStream);

            byte[] buffer = new byte[256];
            int count = -1;
            // Reads at most 256 bytes at a time until read returns -1 at the end of the stream;
            // for 600 bytes of output that is typically 256, 256 and 88.
            while ((count = gzipInputStream.read(buffer, 0, buffer.length)) > 0) {
                byteArrayOutputStream.write(buffer, 0, count);
            }

            gzipInputStream.close();
            byteArrayInputStream.close();
            byteArrayOutputStream.close();

            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown so decompress turns corrupt or non-gzip input into a CompressException.
            throw e;
        }
    }
}
