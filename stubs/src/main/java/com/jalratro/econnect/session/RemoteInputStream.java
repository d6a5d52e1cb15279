// Stand-in for com.jalratro.econnect.session.RemoteInputStream, written for this project from its callers; not the original library.
package com.jalratro.econnect.session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * An input stream that can travel as a call argument or out-argument. In this stand-in the
 * stream's remaining content is read (and the source closed) when the object is sent, and the
 * receiving side reads that content from memory.
 */
public class RemoteInputStream extends InputStream implements Serializable {
    private static final long serialVersionUID = 1L;

    private transient InputStream in;

    public RemoteInputStream(InputStream in) {
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        return in == null ? -1 : in.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in == null ? -1 : in.read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        return in == null ? 0 : in.available();
    }

    @Override
    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        if (in != null) {
            byte[] b = new byte[65536];
            int n;

            while ((n = in.read(b)) > 0) {
                buffer.write(b, 0, n);
            }

            in.close();
        }

        byte[] data = buffer.toByteArray();

        // The sender may still read what it sent.
        in = new ByteArrayInputStream(data);
        out.defaultWriteObject();
        out.writeInt(data.length);
        out.write(data);
    }

    private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
        input.defaultReadObject();

        byte[] data = new byte[input.readInt()];

        input.readFully(data);
        in = new ByteArrayInputStream(data);
    }
}
