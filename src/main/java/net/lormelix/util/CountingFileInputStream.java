/*
 * Reads a file like FileInputStream and adds the bytes it returns to bytesRead[0], a one-element
 * array the caller keeps so it can watch progress while the stream is being consumed.
 */
package net.lormelix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class CountingFileInputStream extends FileInputStream {
    /**
     * Never reset here, so counts add up across all streams sharing the same array.
     */
    public final long[] bytesRead;

    public CountingFileInputStream(File file, long[] bytesRead) throws FileNotFoundException {
        super(file);
        this.bytesRead = bytesRead;
    }

    @Override
    public final int read() throws IOException {
        int b = super.read();
        if (b != -1)
            bytesRead[0]++;
        return b;
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        int bytes = super.read(b, off, len);
        // The -1 end-of-stream marker is not counted, and a read of 0 adds nothing.
        if (bytes != -1)
            bytesRead[0] += bytes;
        return bytes;
    }

}
