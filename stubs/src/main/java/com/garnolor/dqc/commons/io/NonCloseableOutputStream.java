package com.garnolor.dqc.commons.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Stand-in for the data-quality engine's API (the engine is not part of this project): a stream whose close only flushes. */
public class NonCloseableOutputStream extends FilterOutputStream {
    public NonCloseableOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        flush();
    }
}
