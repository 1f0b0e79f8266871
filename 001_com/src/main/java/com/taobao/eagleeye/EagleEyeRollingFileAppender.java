/*
 * Writes UTF-8 lines through an 8 KB buffered stream that is opened lazily by the first append
 * after construction, a rollover or a close. fileSize counts the bytes handed to that stream and
 * decides when to roll. Every method that touches the stream is synchronized on the instance, so
 * appends, rollovers and closes from reload never interleave. reload only closes the stream when
 * the file has been removed; the next append then creates the file again.
 */
package com.taobao.eagleeye;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Appends to one file; when the next line would take it past maxFileSize, the file becomes
 * file.1 (file.1 becomes file.2 and so on, up to maxBackupIndex) and a new file starts.
 */
public class EagleEyeRollingFileAppender extends EagleEyeAppender {

    private final String filePath;

    private final long maxFileSize;

    private final int maxBackupIndex;

    private final boolean append;

    private OutputStream out;

    /**
     * Bytes in the current file as counted here, including bytes still in the buffer.
     */
    private long fileSize;

    /**
     * append: keep what an existing file holds rather than start it empty.
     */
    public EagleEyeRollingFileAppender(String filePath, long maxFileSize, boolean append) {
        this(filePath, maxFileSize, 1, append);
    }

    public EagleEyeRollingFileAppender(String filePath, long maxFileSize, int maxBackupIndex, boolean append) {
        this.filePath = filePath;
        this.maxFileSize = maxFileSize;
        this.maxBackupIndex = maxBackupIndex;
        this.append = append;
    }

    @Override
    public synchronized void append(String log) throws IOException {
        byte[] bytes = log.getBytes(StandardCharsets.UTF_8);
        if (out == null) {
            open(append);
        } else if (fileSize > 0 && fileSize + bytes.length > maxFileSize) {
            rollOver();
        }
        out.write(bytes);
        fileSize += bytes.length;
    }

    private void open(boolean keep) throws IOException {
        File file = new File(filePath);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        out = new BufferedOutputStream(new FileOutputStream(file, keep), 8192);
        // With keep, the existing file's length counts toward the limit.
        fileSize = keep ? file.length() : 0;
    }

    private void rollOver() throws IOException {
        out.close();
        out = null;
        // With maxBackupIndex 0, nothing is renamed and open(false) empties the current file.
        if (maxBackupIndex > 0) {
            // Example with maxBackupIndex 3: delete .3, rename .2 to .3 and .1 to .2, then rename
            // the file to .1. Counting down means no rename targets a name that is still in use.
            new File(filePath + "." + maxBackupIndex).delete();
            for (int i = maxBackupIndex - 1; i >= 1; i--) {
                new File(filePath + "." + i).renameTo(new File(filePath + "." + (i + 1)));
            }
            new File(filePath).renameTo(new File(filePath + ".1"));
        }
        // The new file always starts empty, whatever the append flag says.
        open(false);
    }

    @Override
    public synchronized void flush() {
        if (out != null) {
            // The stream stays open after a failed flush, so the error surfaces on a later write.
            try {
                out.flush();
            } catch (IOException e) {
                // the next append reports it
            }
        }
    }

    @Override
    public synchronized void reload() {
        // If the file was deleted outside this class, closing makes the next append create a new
        // file at the path.
        if (out != null && !new File(filePath).exists()) {
            close();
        }
    }

    @Override
    public synchronized void close() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                // closing anyway
            }
            out = null;
        }
    }

    @Override
    public String getOutputLocation() {
        return filePath;
    }
}
