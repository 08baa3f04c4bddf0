// Stand-in for the client side of dxFeed's QTP connection (inside the dxFeed API's DXEndpoint and RMIEndpoint):
// connects to the stand-in server DxFeedServer at "HOST:PORT[login=entitle:TOKEN]", logs in with the token, sends
// subscriptions and calls, and hands the events it reads to its Events (wire: see Wire).
package stubs.dxfeed;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public final class FeedClient implements Closeable {
    public interface Events {
        void connected();

        void failed(String message);

        void event(String type, String symbol, Object event);

        void batchEnd();
    }

    private final Socket socket;
    private final PrintWriter out;
    private final Events events;
    private final AtomicInteger callIds = new AtomicInteger();
    private final Map<String, CompletableFuture<List<Object>>> calls = new ConcurrentHashMap<>();
    private final Map<String, List<Object>> results = new ConcurrentHashMap<>();
    private volatile boolean closed;

    public FeedClient(String address, Events events) throws IOException {
        this.events = events;
        String hostPort = address.contains("[") ? address.substring(0, address.indexOf('[')) : address;
        String token = "";
        int login = address.indexOf("login=entitle:");
        if (login >= 0) {
            int end = address.indexOf(']', login);
            token = address.substring(login + "login=entitle:".length(), end < 0 ? address.length() : end);
        }
        int colon = hostPort.lastIndexOf(':');
        socket = new Socket(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
        out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        send("LOGIN " + (token.isEmpty() ? "-" : token));
    }

    /** Starts reading what the server sends (to the Events). */
    public void start() {
        Thread reader = new Thread(this::read, "dxFeed stand-in client " + socket.getRemoteSocketAddress());
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void send(String line) {
        out.println(line);
    }

    /** Sends "CALL ID METHOD ARGS..." and waits for the rows of its result. */
    public List<Object> call(String method, Object... args) {
        String id = Integer.toString(callIds.incrementAndGet());
        CompletableFuture<List<Object>> result = new CompletableFuture<>();
        calls.put(id, result);
        results.put(id, new ArrayList<>());
        StringBuilder line = new StringBuilder("CALL ").append(id).append(' ').append(method);
        for (Object arg : args) {
            line.append(' ').append(arg);
        }
        send(line.toString());
        try {
            return result.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause().getMessage(), e.getCause());
        }
    }

    private void read() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split(" ");
                switch (f[0]) {
                case "OK":
                    events.connected();
                    break;
                case "ERROR":
                    events.failed(line.substring(Math.min(line.length(), 6)));
                    break;
                case "E":
                    events.event(f[1], f[2], Wire.decode(f, 1));
                    break;
                case ".":
                    events.batchEnd();
                    break;
                case "R":
                    results.get(f[1]).add(Wire.decode(f, 2));
                    break;
                case "END":
                    calls.remove(f[1]).complete(results.remove(f[1]));
                    break;
                case "FAIL":
                    results.remove(f[1]);
                    calls.remove(f[1]).completeExceptionally(new IllegalStateException(line.substring(6 + f[1].length())));
                    break;
                default:
                    break;
                }
            }
        } catch (IOException e) {
            // closed
        }
        for (CompletableFuture<List<Object>> call : calls.values()) {
            call.completeExceptionally(new IllegalStateException("connection closed"));
        }
        if (!closed) {
            events.failed("connection closed");
        }
    }

    @Override
    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
