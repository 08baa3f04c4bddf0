/*
 * Keeps a line-based text connection to a port on the local host. connect opens the socket, sends
 * two setup commands, runs the subclass's login step and then starts a background thread that runs
 * run(). run reads lines and hands each one to handleLine while holding readLock. Every write goes
 * through send under writeLock, and connect and close also hold writeLock, so no command is
 * written while the socket is being opened or torn down. A lost connection is reported to the
 * listener only while running is still set.
 */
package velox.bookmap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;

import velox.api.layer1.common.Log;

public abstract class BaseConnection implements Closeable, Runnable {
   protected final Object writeLock = new Object();
   protected final Object readLock = new Object();

   private int port;
   private Socket socket;
   protected BufferedReader reader;
   private BufferedWriter writer;
   /**
    * Volatile because the reader thread reads it while connect and close write it from other
    * threads.
    */
   private volatile boolean running;
   private Thread thread;
   ConnectionHandler listener;
   
   public BaseConnection(int port, ConnectionHandler listener) {
      this.port = port;
      this.listener = listener;
   }

   public final void connect()
         throws IOException, VersionMismatchException, ConnectionException {
      synchronized (writeLock) {
         socket = new Socket(InetAddress.getByName("localhost"), port);
         reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
         writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

         // send takes writeLock again inside connect, which works because Java monitors are
         // reentrant.
         send("S,SET PROTOCOL,5.1");
         send("S,SET CLIENT NAME,DepthViewer");

         // The read loop is not running yet, so login must read any replies itself through reader.
         login();
         // Set only after login returns, so if login throws, no reader thread is started.
         running = true;
         thread = ThreadUtils.createThread(this);
         thread.start();
      }
   }

   @Override
   public void close() throws IOException {
      synchronized (writeLock) {
         // Cleared before the socket is closed, so the readLine failure that closing causes hits
         // the running check in the catch block and is not reported as a lost connection.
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

   protected final void send(String command) throws IOException {
      synchronized (writeLock) {
         writer.write(command + "\r\n");
         writer.flush();
      }
   }

   /**
    * Called after socket is open but before we start the read-loop
    * @throws IOException 
    * @throws ConnectionException 
    * @throws VersionMismatchException 
    */
   protected abstract void login() throws IOException, VersionMismatchException, ConnectionException;

   @Override
   public void run() {
      String line;
      try {
         while (running) {
            // readLine returns null at end of stream, which is treated the same as a read error.
            if ((line = reader.readLine()) == null) {
               throw new IOException("Line being read is null - local conneciton was lost?");
            }

            synchronized (readLock) {
               // Checked again under readLock, so a line read just before close cleared the flag
               // is dropped, not handled.
               if (running) {
                  try {
                     handleLine(line);
                  } catch (LineParseException e) {
                     // This escapes the IOException handler and ends the reader thread; any other
                     // exception is only logged and the loop goes on.
                     throw new RuntimeException(e.getCause());
                  } catch (Exception e) {
                     // A line failed to be handled by our logic
                     Log.error("line from IQFeed was not parsed successfully", e);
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
    * Parse line. Called while synchronized on readLock.
    * @throws LineParseException
    */
   protected abstract void handleLine(String line) throws LineParseException;

   /**
    * Counts characters after the first '.', for example "12.345" gives 6 - 2 - 1 = 3, "100" gives
    * 0 and "12." gives 0.
    */
   protected static int countDecimals(String numberStr) {
      int point = numberStr.indexOf('.');
      if (point == -1)
         return 0;
      return numberStr.length() - point - 1;
   }
}
