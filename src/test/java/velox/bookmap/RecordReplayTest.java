package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Records VE through Main's recorder, then replays the file with --replay and compares what comes out. */
class RecordReplayTest {

    private MainDriver main;

    private String await(String regex) throws InterruptedException {
        return main.awaitLine(l -> l.matches(regex)).split(" ")[1];
    }

    /** Events of one kind in the order printed; replayed aliases get MP's suffix again, order ids the reader's. */
    private List<String> events(String kinds) {
        return main.printed().stream().filter(l -> l.matches("(" + kinds + ") .*"))
                .map(l -> l.replace("@VE@VE", "@VE").replaceAll(":2( |$)", "$1"))
                .collect(Collectors.toList());
    }

    @Test
    void replayGivesBackWhatWasRecordedPacedAndPausable(@TempDir Path dir) throws Exception {
        String file = dir.resolve("ve.rec").toString();
        main = new MainDriver().start();
        main.println("connect VE");
        await("login successful");
        main.println("record start " + file);
        main.println("subscribe VE A");
        await("instrument added A@VE .*");
        main.println("sell A@VE 3 limit=30");
        await("order .* sell LMT WORKING .*");
        Thread.sleep(1500);
        main.println("buy A@VE 1 limit=31");
        String buy = await("order .* buy LMT FILLED .*");
        Thread.sleep(1500);
        main.println("buy A@VE 2 limit=20");
        String working = await("order .* buy LMT WORKING limit=20.0 .*");
        main.println("cancel " + working);
        await("order " + working + " .* CANCELLED .*");
        main.println("record stop");
        main.quit();
        List<String> recordedData = events("instrument added|depth|trade");
        List<String> recordedOrders = events("order|execution");

        AppState.PathState.path = Path.of(file);
        try {
            main = new MainDriver().start();
            main.println("connect VE");
            main.println("subscribe VE A");
            await("order .* sell LMT WORKING .*");
            main.println("pause VE");
            Thread.sleep(4000);
            assertFalse(main.output.toString().contains("CANCELLED"), "paused replay goes on:\n" + main.output);
            main.println("resume VE");
            await("order " + working + ":2 .* CANCELLED .*");
            for (int i = 0; i < 40 && !recordedData.equals(events("instrument added|depth|trade")); i++) {
                Thread.sleep(50);
            }
            assertEquals(recordedData, events("instrument added|depth|trade"));
            assertEquals(recordedOrders, events("order|execution"));
            assertTrue(recordedOrders.stream().anyMatch(l -> l.startsWith("execution " + buy)));
            main.quit();
        } finally {
            AppState.PathState.path = null;
        }
    }
}
