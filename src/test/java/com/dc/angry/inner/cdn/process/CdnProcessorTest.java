/*
 * Checks the signed URLs built by three CDN processor classes against signatures the test computes
 * itself. AliyunProcessor and UCloudProcessor output is compared with MD5 digests rebuilt here,
 * and AwsProcessor's signature is verified with a public key derived from a bundled private key
 * asset. Each test builds a ProviderBean with bean(), parses the returned URL with an anchored
 * regex via match(), and compares the embedded expiry with the current epoch seconds plus the
 * configured lifetime using assertClose().
 */
package com.dc.angry.inner.cdn.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.angry.inner.cdn.bean.ProviderBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class CdnProcessorTest {

    @Test
    public void aliyunTypeASignsPathWithExpiryAndKey() throws Exception {
        ProviderBean bean = bean("A", "http://cdn.local/", "k1", 1800);
        long expected = now() + 1800;
        // The digest covers the path with a leading slash, the expiry and the key, as in
        // "/res/a.bin-<expiry>-0-0-k1". The helper's hex is uppercase, so the 32-character group
        // must match that case.
        Matcher m = match("http://cdn\\.local/res/a\\.bin\\?auth_key=(\\d+)-0-0-(\\w{32})",
                new AliyunProcessor(bean).process("res/a.bin"));
        assertClose(expected, Long.parseLong(m.group(1)));
        assertEquals(md5("/res/a.bin-" + m.group(1) + "-0-0-k1"), m.group(2));
        // When the path already has a query, the token is appended with "&", while the digest
        // still covers only the path without "?v=2".
        m = match("http://cdn\\.local/res/a\\.bin\\?v=2&auth_key=(\\d+)-0-0-(\\w{32})",
                new AliyunProcessor(bean).process("res/a.bin?v=2"));
        assertEquals(md5("/res/a.bin-" + m.group(1) + "-0-0-k1"), m.group(2));
        // Any auth type other than "A" is expected to give an empty string rather than an unsigned
        // URL.
        bean.setAuthType("B");
        assertEquals("", new AliyunProcessor(bean).process("res/a.bin"));
    }

    @Test
    public void ucloudTypeASignsWithMiddleOfMd5() throws Exception {
        ProviderBean bean = bean("A", "http://cdn.local/", "k2", 600);
        long expected = now() + 600;
        // The 16-character signature sits right after "?", followed by a literal "." and the
        // expiry as the t parameter.
        Matcher m = match("http://cdn\\.local/res/a\\.bin\\?(\\w{16})\\.&t=(\\d+)",
                new UCloudProcessor(bean).process("res/a.bin"));
        assertClose(expected, Long.parseLong(m.group(2)));
        // Only characters 8 to 23 of the 32-character digest of key + path + expiry appear in the
        // URL; no slash is added to the path here.
        assertEquals(md5("k2res/a.bin" + m.group(2)).substring(8, 24), m.group(1));
        bean.setAuthType("C");
        assertEquals("", new UCloudProcessor(bean).process("res/a.bin"));
    }

    @Test
    public void awsSignsCannedPolicyWithAssetKey() throws Exception {
        byte[] der;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("aws-pk.der")) {
            der = in.readAllBytes();
        }
        KeyFactory factory = KeyFactory.getInstance("RSA");
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) factory.generatePrivate(new PKCS8EncodedKeySpec(der));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        // The public key is rebuilt from the private CRT key's modulus and public exponent, so no
        // separate public key file is needed.
        verifier.initVerify(factory.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())));
        // A null lifetime is expected to fall back to 3600 seconds. The verifier is reused across
        // passes because verify() resets it for the next update().
        for (Integer authTime : new Integer[]{600, null}) {
            long expected = now() + (authTime == null ? 3600 : authTime);
            Matcher m = match("http://cdn\\.local/res/a\\.bin\\?Expires=(\\d+)&Signature=([\\w~-]+)&Key-Pair-Id=KID",
                    new AwsProcessor(bean("A", "cdn.local", "KID", authTime)).process("res/a.bin"));
            assertClose(expected, Long.parseLong(m.group(1)));
            verifier.update(("{\"Statement\":[{\"Resource\":\"http://cdn.local/res/a.bin\",\"Condition\":"
                    + "{\"DateLessThan\":{\"AWS:EpochTime\":" + m.group(1) + "}}}]}").getBytes(StandardCharsets.UTF_8));
            // The signature uses a URL-safe alphabet, which is mapped back ('-' to '+', '_' to
            // '=', '~' to '/') before standard Base64 decoding.
            assertTrue(verifier.verify(Base64.getDecoder().decode(
                    m.group(2).replace('-', '+').replace('_', '=').replace('~', '/'))));
        }
    }

    private static ProviderBean bean(String type, String url, String key, Integer time) {
        ProviderBean bean = new ProviderBean();
        bean.setAuthType(type);
        bean.setAuthUrl(url);
        bean.setAuthKey(key);
        bean.setAuthTime(time);
        return bean;
    }

    private static Matcher match(String regex, String url) {
        Matcher m = Pattern.compile(regex).matcher(url);
        assertTrue(url, m.matches());
        return m;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static void assertClose(long expected, long actual) {
        // Allows two seconds of drift between the test's clock reading and the processor's.
        assertTrue(expected + " vs " + actual, Math.abs(actual - expected) <= 2);
    }

    private static String md5(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        // The sign argument 1 keeps the digest positive, and %032X left-pads with zeros, so
        // digests with leading zero bytes still give 32 uppercase hex digits.
        return String.format("%032X", new BigInteger(1, digest));
    }
}
