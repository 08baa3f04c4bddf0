/*
 * Keeps a BufferedInputStream's buffer loaded with up to maxReadAhead bytes beyond the current
 * position by reading ahead and then rewinding with mark and reset. Each read lowers
 * bytesUntilFill through advance, and the buffer is refilled when fewer than readAheadBytes
 * buffered bytes remain. Once a refill finds that the underlying stream ends, that stream is
 * closed and the remaining count serves the rest from the buffer until it reaches zero.
 */
package velox.bookmap;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import velox.api.layer1.common.Log;

/** An extension of BufferedInputStream that always fills the buffer completely and prevents read requests from
 * rewriting the buffer. */
public class ReadAheadInputStream extends BufferedInputStream {

    private final int readAheadBytes;
    private final int maxReadAhead;
    private final byte[] buffer;
    /**
     * This is -1 while the underlying stream is still open. Otherwise it counts the bytes left in
     * the buffer, and 0 means end of stream.
     */
    private int remaining = -1;
    private int bytesUntilFill = 0;

    public ReadAheadInputStream(InputStream in, int readAheadBytes, int maxReadAhead) {
        super(in, maxReadAhead);
        if (maxReadAhead < readAheadBytes) {
            throw new RuntimeException("maxReadAhead < readAheadBytes");
        }
        this.readAheadBytes = readAheadBytes;
        this.maxReadAhead = maxReadAhead;
        buffer = new byte[maxReadAhead];
    }

    /** Fills buffer in and rewinds to the initial position */
    private void fillBuffer() throws IOException {
        mark(maxReadAhead);
        int unread = maxReadAhead;
        try {
            while (unread > 0) {
                // With a mark set, skipping makes BufferedInputStream pull bytes into its own
                // buffer instead of discarding them. The reads below cover any shortfall, and the
                // copy they make into buffer is thrown away.
                long skipped = super.skip(unread);
                if (skipped == 0) {
                    break;
                }
                unread -= skipped;
            }
            while (unread > 0) {
                int count = super.read(buffer, 0, unread);
                if (count == -1) {
                    break;
                }
                unread -= count;
            }
        } catch (EOFException eof) {
            Log.debug("Attempt to read ahead resulted in EOF, rethrowing", eof);
            throw eof;
        }
        // Rewinds to the mark so the caller's next read starts where it left off, now served from
        // the filled buffer.
        reset();
        if (unread > 0) {
            remaining = maxReadAhead - unread;
            bytesUntilFill = -1;
            in.close(); // the rest is served from the buffer
        } else {
            bytesUntilFill = maxReadAhead;
        }
    }

    private void advance(int count) throws IOException {
        bytesUntilFill -= count;
        // With maxReadAhead 1000 and readAheadBytes 200, a refill happens after 801 bytes have
        // been consumed since the last fill, when bytesUntilFill drops to 199. The first read also
        // triggers a fill because bytesUntilFill starts at 0.
        if (bytesUntilFill < readAheadBytes) {
            fillBuffer();
        }
    }

    @Override
    public int read() throws IOException {
        if (remaining == 0) {
            return -1;
        }
        int value = super.read();
        if (remaining != -1) {
            remaining--;
        } else {
            advance(1);
        }
        return value;
    }

    @Override
    public synchronized int read(byte[] b, int offset, int length) throws IOException {
        if (remaining == 0) {
            return -1;
        }
        // After the underlying stream is closed, requests are clipped to what is left in the
        // buffer.
        if (remaining > 0 && length > remaining) {
            length = remaining;
        }
        int count = super.read(b, offset, length);
        if (remaining != -1) {
            remaining -= count;
        } else {
            advance(count);
        }
        return count;
    }
}
