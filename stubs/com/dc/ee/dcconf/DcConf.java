// Stand-in for the maker's config decryption library. It decrypts nothing, since an encrypted config
// hides the SDK's settings from a reader: getConf leaves out[0] null and returns the reason.
package com.dc.ee.dcconf;

public class DcConf {

    private final int mLength;

    public DcConf(byte[] data) {
        mLength = data == null ? 0 : data.length;
    }

    public String getConf(byte[][] out, byte[] crypt, byte[] sign) {
        return "encrypted config (" + mLength + " bytes) is not supported; use a plain config.json";
    }
}
