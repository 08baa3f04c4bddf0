package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Records VE through Main's recorder, then replays the file with --replay and compares what comes out. */
class RecordReplayTest {

    private ByteArrayOutputStream output;
    private PrintWriter commands;
    private Thread runner;

    private void start() throws Exception {
        PipedWriter writer = new PipedWriter();
        BufferedReader reader = new BufferedReader(new PipedReader(writer));
        commands = new PrintWriter(writer, true);
        output = new ByteArrayOutputStream();
        Main main = new Main(new MultiplatformProvider(), new PrintStream(output, true));
        runner = new Thread(() -> {
            try {
                main.run(reader);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        runner.start();
    }

    private void quit() throws InterruptedException {
        commands.println("quit");
        runner.join(10000);
        assertTrue(!runner.isAlive());
    }

    private synchronized String printed() {
        return output.toString();
    }

    private String await(String regex) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            String line = printed().lines().filter(l -> l.matches(regex)).findFirst().orElse(null);
            if (line != null) {
                return line.split(" ")[1];
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no line " + regex + " in:\n" + printed());
    }

    /** Events of one kind in the order printed; replayed aliases get MP's suffix again, order ids the reader's. */
    private List<String> events(String kinds) {
        return printed().lines().filter(l -> l.matches("(" + kinds + ") .*"))
                .map(l -> l.replace("@VE@VE", "@VE").replaceAll(":2( |$)", "$1"))
                .collect(Collectors.toList());
    }

    @Test
    void replayGivesBackWhatWasRecordedPacedAndPausable(@TempDir Path dir) throws Exception {
        String file = dir.resolve("ve.rec").toString();
        start();
        commands.println("connect VE");
        await("login successful");
        commands.println("record start " + file);
        commands.println("subscribe VE A");
        await("instrument added A@VE .*");
        commands.println("sell A@VE 3 limit=30");
        await("order .* sell LMT WORKING .*");
        Thread.sleep(1500);
        commands.println("buy A@VE 1 limit=31");
        String buy = await("order .* buy LMT FILLED .*");
        Thread.sleep(1500);
        commands.println("buy A@VE 2 limit=20");
        String working = await("order .* buy LMT WORKING limit=20.0 .*");
        commands.println("cancel " + working);
        await("order " + working + " .* CANCELLED .*");
        commands.println("record stop");
        quit();
        List<String> recordedData = events("instrument added|depth|trade");
        List<String> recordedOrders = events("order|execution");

        AppState.PathState.path = Path.of(file);
        try {
            start();
            commands.println("connect VE");
            commands.println("subscribe VE A");
            await("order .* sell LMT WORKING .*");
            commands.println("pause VE");
            Thread.sleep(4000);
            assertFalse(printed().contains("CANCELLED"), "paused replay goes on:\n" + printed());
            commands.println("resume VE");
            await("order " + working + ":2 .* CANCELLED .*");
            for (int i = 0; i < 40 && !recordedData.equals(events("instrument added|depth|trade")); i++) {
                Thread.sleep(50);
            }
            assertEquals(recordedData, events("instrument added|depth|trade"));
            assertEquals(recordedOrders, events("order|execution"));
            assertTrue(recordedOrders.stream().anyMatch(l -> l.startsWith("execution " + buy)));
            quit();
        } finally {
            AppState.PathState.path = null;
        }
    }
}
