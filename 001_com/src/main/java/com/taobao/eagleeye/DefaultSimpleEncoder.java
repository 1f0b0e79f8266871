/*
 * Writes only the context's callBackMsg, followed by CRLF, as one log line.
 */
package com.taobao.eagleeye;

import java.io.IOException;

/**
 * EagleEye日志默认打印器
 *
 */
class DefaultSimpleEncoder extends BaseContextEncoder {
    @Override
    public void encode(BaseContext ctx, EagleEyeAppender eea) throws IOException {
        eea.append(ctx.callBackMsg + "\r\n");
    }
}
