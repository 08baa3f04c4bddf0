/*
 * Base for the feed's local socket connections. connect opens a TCP socket to localhost on the
 * subclass's port, with retries, and sends the protocol and client-name commands. It then runs the
 * subclass handshake on the caller's thread, and only after that starts a reader thread that feeds
 * each line to processLine. lock guards writes, connect and close; parseLock keeps line processing
 * apart from the handshake.
 */
package velox.bookmap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import velox.api.layer1.common.Log;

public abstract class IQFeedConnection implements Closeable, Runnable {
    protected final Object lock = new Object();
    protected final Object parseLock = new Object();
    final int port;

    private Socket socket;
    protected BufferedReader reader;
    protected BufferedWriter writer;
    volatile boolean running;
    Thread thread;
    ConnectionHandler listener;

    public IQFeedConnection(int port, ConnectionHandler listener) {
        this.port = port;
        this.listener = listener;
    }

    public void connect() throws IOException, ProviderException, ConnectionException {
        synchronized (lock) {
            // Allows five attempts one second apart. Each refused connect decrements i; the fifth
            // failure, or an interrupt during the wait, ends in a SeverityException.
            int i = 5;
            while (i > 0) {
                try {
                    socket = new Socket(InetAddress.getByName("localhost"), port);
                } catch (ConnectException e) {
                    i--;
                    Log.info("IQFeed port is not opened. Waiting and trying again. Attempts left: " + i);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        throw new SeverityException("Error on sleep to check if IQFeed port is opened", SeverityException.Severity.MINOR, e);
                    }

                    if (i == 0) {
                        throw new SeverityException("IQFeed port is not opened", SeverityException.Severity.MINOR, e);
                    }

                    continue;
                }
                break;
            }

            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

            sendCommand("S,SET PROTOCOL,5.1");

            sendCommand("S,SET CLIENT NAME,DepthClient");

            // The handshake reads the stream directly, so it must finish before the reader thread
            // starts; otherwise the two would compete for lines.
            handshake();

            // running is set before start so the thread's loop does not exit at once.
            running = true;
            thread = ThreadUtils.createThread(this);
            thread.start();
        }
    }
    
    @Override
    public void close() throws IOException {
        synchronized (lock) {
            // Clearing running first makes run treat the resulting read failure as a shutdown and
            // skip onConnectionLost.
            running = false;
            thread.interrupt();
            if (!socket.isClosed()) {
                socket.shutdownOutput();
                socket.shutdownInput();
                socket.close();
            }
            reader.close();
            writer.close();
        }
    }

    protected void sendCommand(String command) throws IOException {
        if (AppConfig.debugEnabled) {
            listener.logDebug("IQFeedWrite: " + command);
        }
        // lock is reentrant, so subclass methods that already hold it can call this.
        synchronized (lock) {
            writer.write(command + "\r\n");
            writer.flush();
        }
    }

    protected abstract void handshake() throws IOException, ProviderException, ConnectionException;

    protected abstract void processLine(String line) throws LineParseException;

    @Override
    public void run() {
        try {
            while (running) {
                String line = reader.readLine();
                // End of stream is turned into an IOException so it takes the connection-lost path
                // below.
                if (line == null) {
                    throw new IOException("Line being read is null - local conneciton was lost?");
                } else {
                    synchronized (parseLock) {
                        // Rechecked under parseLock so a line read just before close is not
                        // processed.
                        if (running) {
                            try {
                                // A LineParseException leaves the loop as a RuntimeException and
                                // ends the reader thread without calling onConnectionLost. Any
                                // other exception is logged, and reading continues.
                                processLine(line);
                            } catch (LineParseException pq) {
                                throw new RuntimeException(pq.getCause());
                            } catch (Exception e1) {
                                Log.error("line from IQFeed was not parsed successfully", e1);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            if (running) {
                Log.error("IQFeed local connection lost", e);

                listener.onConnectionLost();
            }
        }
    }

    /**
     * Counts the digits after the first dot. For "12.345" the dot is at index 2 and the length is
     * 6, giving 3; "100" gives 0.
     */
    protected static int countDecimals(String string) {
        int index = string.indexOf('.');
        if (index == -1)
            return 0;
        else
            return string.length() - index - 1;
    }
}
