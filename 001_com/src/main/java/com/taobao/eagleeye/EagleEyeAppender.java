package com.taobao.eagleeye;

import java.io.IOException;

/**
 * Where encoded log lines go.
 */
public abstract class EagleEyeAppender {

    public abstract void append(String log) throws IOException;

    public abstract void flush();

    public abstract String getOutputLocation();

    /**
     * Reopens the output when it has gone away, for example a log file removed by a cleaner.
     */
    public void reload() {
    }

    public abstract void close();
}
