package com.taobao.agent.light.sdk.util;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 request signatures (version v1). The signed text is method, path, app key,
 * timestamp and nonce, one per line, followed by the openId app key when one is forwarded; the
 * signature is the lowercase hex of the MAC.
 */
public final class SignatureUtils {

    private static final String HMAC_SHA256 = "HmacSHA256";

    private SignatureUtils() {
    }

    public static Long generateTimestamp() {
        return System.currentTimeMillis();
    }

    public static String generateNonce() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String generateSignature(String appKey, String appSecret, Long timestamp, String nonce,
                                           String method, String path) {
        return hmacHex(appSecret, stringToSign(appKey, timestamp, nonce, method, path));
    }

    /**
     * Keyed by both secrets, "appSecret&openIdAppSecret", over the text above plus the openId app
     * key.
     */
    public static String generateSignatureWithOpenId(String appKey, String appSecret, Long timestamp, String nonce,
                                                     String method, String path,
                                                     String openIdAppKey, String openIdAppSecret) {
        return hmacHex(appSecret + "&" + openIdAppSecret,
                stringToSign(appKey, timestamp, nonce, method, path) + "\n" + openIdAppKey);
    }

    private static String stringToSign(String appKey, Long timestamp, String nonce, String method, String path) {
        return method + "\n" + path + "\n" + appKey + "\n" + timestamp + "\n" + nonce;
    }

    private static String hmacHex(String secret, String text) {
        try {
            Mac mac = Mac.getInstance(HMAC_SHA256);
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), HMAC_SHA256));
            byte[] digest = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException("cannot sign with " + HMAC_SHA256, e);
        }
    }
}
