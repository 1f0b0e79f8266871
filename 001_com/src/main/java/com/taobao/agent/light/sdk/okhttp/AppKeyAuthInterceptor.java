/*
 * Signs every outgoing request with the configured app key and secret by adding timestamp, nonce,
 * signature, algorithm and version headers, then passes it down the chain. The signature is
 * computed from the HTTP method and the encoded path together with a fresh timestamp and nonce, so
 * the body and the query are not part of what is signed. When a separate open-id app key is
 * configured, a different signing routine that also takes that key and its secret is used, and one
 * more header names the open-id key.
 */
package com.taobao.agent.light.sdk.okhttp;

import com.taobao.agent.light.sdk.common.AuthConfig;
import com.taobao.agent.light.sdk.util.SignatureUtils;

import java.io.IOException;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

@Slf4j
@RequiredArgsConstructor
public class AppKeyAuthInterceptor implements Interceptor {

    /**
     * Supplies both key pairs and the algorithm and version strings that are sent as headers.
     */
    private final AuthConfig authConfig;

    @NotNull @Override
    public Response intercept(@NotNull Chain chain) throws IOException {
        Request originalRequest = chain.request();

        // 获取配置参数
        String appKey = authConfig.getAppKey();
        String appSecret = authConfig.getAppSecret();

        // A new timestamp and nonce are generated for each request, so two requests with the same
        // method and path still get different signatures.
        Long timestamp = SignatureUtils.generateTimestamp();
        String nonce = SignatureUtils.generateNonce();
        String method = originalRequest.method();
        // encodedPath keeps percent-encoding and leaves out the query: for /a%20b?x=1 the signed
        // path is /a%20b.
        String path = originalRequest.url().encodedPath();


        // 检查是否需要openId转发 - 在基础header添加之前检查
        String openIdAppKey = authConfig.getOpenIdAppKey();
        String openIdAppSecret = authConfig.getOpenIdAppSecret();
        // 添加必要的header参数并在同一builder中添加签名
        String signature = null;
        Request.Builder requestBuilder = null;

        // If the open-id key is null or equal to the main app key, the plain signature is used.
        // For example, setting both keys to the same value sends no X-Open-Id-App-Key header.
        if (null != openIdAppKey && !Objects.equals(openIdAppKey, appKey)) {
            signature = SignatureUtils.generateSignatureWithOpenId(appKey, appSecret, timestamp, nonce, method, path, openIdAppKey, openIdAppSecret);
            // 在同一builder中添加openId sdk需要添加的header
            requestBuilder = originalRequest.newBuilder()
                    .header("X-App-Key", appKey)
                    .header("X-Timestamp", String.valueOf(timestamp))
                    .header("X-Nonce", nonce)
                    .header("X-Signature", signature)
                    .header("X-Signature-Algorithm", authConfig.getAlgorithm())
                    .header("X-Signature-Version", authConfig.getVersion())
                    .header("X-Open-Id-App-Key", openIdAppKey);
        } else {
            // 不需要openId转发时，生成普通签名
            signature = SignatureUtils.generateSignature(appKey, appSecret, timestamp, nonce, method, path);
            // 添加普通AppKey认证header
            requestBuilder = originalRequest.newBuilder()
                    .header("X-App-Key", appKey)
                    .header("X-Timestamp", String.valueOf(timestamp))
                    .header("X-Nonce", nonce)
                    .header("X-Signature", signature)
                    .header("X-Signature-Algorithm", authConfig.getAlgorithm())
                    .header("X-Signature-Version", authConfig.getVersion());
        }

        // header() replaces any values of the same name already on the request, so a caller's own
        // X-Signature is overwritten.
        Request newRequest = requestBuilder.build();

        return chain.proceed(newRequest);
    }
}
