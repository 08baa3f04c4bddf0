package velox.bookmap;

/**
 * Debug settings.
 */
public class DebugConfig {

    /**
     * Chance (0 to 1) that {@link MboConsistencyLayer} reports a made-up inconsistency after an MBO event, to try the
     * report path; 0 turns it off.
     */
    public static double mboFaultProbability = 0.0;
}
