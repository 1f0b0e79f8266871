package com.alibaba.metrics.reporter.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the maker's metrics library (only the members this project calls): appends
 * lines to baseDir/name; past 100 MB the file becomes name.1 and a new one starts.
 */
public class RollingFileAppender {

    private static final long MAX_FILE_SIZE = 100L * 1024 * 1024;

    private final File file;

    private RollingFileAppender(File file) {
        this.file = file;
    }

    public static Builder builder() {
        return new Builder();
    }

    public synchronized void append(String line) {
        if (file.length() > MAX_FILE_SIZE) {
            File backup = new File(file.getPath() + ".1");
            backup.delete();
            file.renameTo(backup);
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the line is lost; the next one tries again
        }
    }

    public static class Builder {

        private String baseDir = "";

        private String name;

        public Builder baseDir(String baseDir) {
            this.baseDir = baseDir;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public RollingFileAppender build() {
            return new RollingFileAppender(new File(baseDir, name));
        }
    }
}
