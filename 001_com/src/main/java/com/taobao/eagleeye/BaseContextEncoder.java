package com.taobao.eagleeye;

import java.io.IOException;

/**
 * Turns a context into the text of one log record.
 */
public abstract class BaseContextEncoder {

    public abstract void encode(BaseContext ctx, EagleEyeAppender eea) throws IOException;
}
