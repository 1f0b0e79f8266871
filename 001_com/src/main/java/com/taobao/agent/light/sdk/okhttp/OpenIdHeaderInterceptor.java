/*
 * Moves the openId and sellerOpenId fields of a POST request's JSON body into the X-Open-Id and
 * X-Seller-Open-Id headers, and sends the request with those fields removed from the body. The
 * whole body is read into memory as UTF-8 text and parsed with Jackson. A small result object
 * carries the two extracted values and the rewritten JSON back to the interceptor. A request is
 * forwarded unchanged if it is not a POST with a body, if its body is not a JSON object, or if its
 * openId is missing, null or blank. A sellerOpenId alone never causes a rewrite.
 */
package com.taobao.agent.light.sdk.okhttp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.validation.constraints.NotNull;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

/**
 * OpenId Header拦截器
 * 解析请求JSON中的openId参数，将其移到X-Open-Id header中，并从JSON中移除
 * 只在POST请求时处理，其他请求类型直接跳过
 */
@Slf4j
public class OpenIdHeaderInterceptor implements Interceptor {

    /**
     * These are set with header(), so any value the caller already put under these names is
     * replaced.
     */
    private static final String OPEN_ID_HEADER = "X-Open-Id";
    private static final String SELLER_OPEN_ID_HEADER = "X-Seller-Open-Id";

    @NotNull @Override
    public Response intercept(@NotNull Chain chain) throws IOException {
        Request originalRequest = chain.request();

        // 只处理POST请求，其他请求直接跳过
        if (!"POST".equals(originalRequest.method()) || originalRequest.body() == null) {
            return chain.proceed(originalRequest);
        }

        try {
            // 读取请求体以提取openId
            RequestBody body = originalRequest.body();
            if (body == null) {
                return chain.proceed(originalRequest);
            }

            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            // The body is always decoded as UTF-8, whatever charset the content type names.
            String bodyString = buffer.readString(StandardCharsets.UTF_8);

            // 从body中提取openId和sellerOpenId
            OpenIdExtractionResult extractionResult = extractAndRemoveOpenId(bodyString);

            // 如果没有找到openId，直接发送原请求
            if (extractionResult.getOpenId() == null || extractionResult.getOpenId().trim().isEmpty()) {
                // The original request, body included, is sent, and nothing from the extraction is
                // used.
                return chain.proceed(originalRequest);
            }

            // 创建新的请求体（不包含openId）
            String jsonString = extractionResult.getJsonString();
            if (jsonString == null) {
                jsonString = "{}"; // 确保有有效的JSON格式
            }
            // The new body keeps the original content type, and its length follows the rewritten
            // JSON: {"openId":"u1","a":1} becomes {"a":1}.
            RequestBody newBody = RequestBody.create(body.contentType(), jsonString);

            // 创建新的请求，在同一builder中添加header并设置请求方法和新请求体
            Request.Builder requestBuilder = originalRequest.newBuilder()
                .header(OPEN_ID_HEADER, extractionResult.getOpenId());

            // 如果有sellerOpenId，也添加到header中
            if (extractionResult.getSellerOpenId() != null && !extractionResult.getSellerOpenId().trim().isEmpty()) {
                requestBuilder.header(SELLER_OPEN_ID_HEADER, extractionResult.getSellerOpenId());
            }

            // Rebuilding with the same method attaches the rewritten body in place of the one that
            // was read.
            Request newRequest = requestBuilder
                .method(originalRequest.method(), newBody)
                .build();

            if (extractionResult.getSellerOpenId() != null && !extractionResult.getSellerOpenId().trim().isEmpty()) {
                log.debug("将openId '{}' 和 sellerOpenId '{}' 移至header中", extractionResult.getOpenId(),
                        extractionResult.getSellerOpenId());
            } else {
                log.debug("将openId '{}' 移至header中，sellerOpenId为空不添加", extractionResult.getOpenId());
            }

            return chain.proceed(newRequest);

        } catch (IOException e) {
            // A failed call is the caller's to see: the request is not sent a second time.
            throw e;
        } catch (Exception e) {
            // Runtime failures fall back to sending the original, unmodified request.
            log.warn("处理openId header失败: {}", e.getMessage());
            // 出现异常时，发送原请求
            return chain.proceed(originalRequest);
        }
    }

    /**
     * 从JSON字符串中提取openId和sellerOpenId参数
     * @param jsonString 原始JSON字符串
     * @return 提取结果，包含openId、sellerOpenId和处理后的JSON字符串
     */
    private OpenIdExtractionResult extractAndRemoveOpenId(String jsonString) {
        // An empty or whitespace-only body yields no openId, so the caller forwards the request
        // unchanged.
        if (jsonString == null || jsonString.trim().isEmpty()) {
            return new OpenIdExtractionResult(null, null, jsonString);
        }

        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode rootNode = mapper.readTree(jsonString);

            // Arrays and scalars such as [1,2] are left alone, because only a JSON object can hold
            // the fields.
            if (rootNode == null || !rootNode.isObject()) {
                return new OpenIdExtractionResult(null, null, jsonString);
            }

            ObjectNode objectNode = (ObjectNode) rootNode;

            // 提取openId
            JsonNode openIdNode = objectNode.get("openId");
            JsonNode sellerOpenIdNode = objectNode.get("sellerOpenId");

            String openId = null;
            // A JSON null counts as absent, and the field stays in the body. asText turns numbers
            // into text, so 123 becomes "123". An object or array gives an empty string, which the
            // caller treats as no openId.
            if (openIdNode != null && !openIdNode.isNull()) {
                openId = openIdNode.asText();
                // 从JSON中移除openId字段
                objectNode.remove("openId");
            }

            String sellerOpenId = null;
            if (sellerOpenIdNode != null && !sellerOpenIdNode.isNull()) {
                sellerOpenId = sellerOpenIdNode.asText();
                // 从JSON中移除sellerOpenId字段
                objectNode.remove("sellerOpenId");
            }

            // 确保JSON字符串不为空
            String newJsonString = objectNode.size() == 0 ? "{}" : mapper.writeValueAsString(objectNode);

            log.debug("提取openId: {}, 修改后JSON: {}", openId, newJsonString);

            return new OpenIdExtractionResult(openId, sellerOpenId, newJsonString);

        } catch (Exception e) {
            // Malformed JSON is logged and yields no openId, so the request is sent unchanged.
            log.warn("处理openId失败: {}", e.getMessage());
            // 出现异常时，返回原始JSON字符串和null的openId
            return new OpenIdExtractionResult(null, null, jsonString);
        }
    }

    /**
     * openId、sellerOpenId提取结果
     */
    private static class OpenIdExtractionResult {
        /**
         * This is null when the field is absent, and the caller checks for both null and blank
         * before using it.
         */
        private final String openId;
        private final String sellerOpenId;

        private final String jsonString;

        public OpenIdExtractionResult(String openId, String sellerOpenId, String jsonString) {
            this.openId = openId;
            this.sellerOpenId = sellerOpenId;
            // The JSON text is never null after construction; a null argument becomes an empty
            // object.
            this.jsonString = jsonString != null ? jsonString : "{}";
        }

        public String getOpenId() {
            return openId;
        }

        public String getSellerOpenId() {
            return sellerOpenId;
        }

        public String getJsonString() {
            return jsonString != null ? jsonString : "{}";
        }
    }
}
