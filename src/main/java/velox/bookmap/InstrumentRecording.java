/*
 * Describes one instrument recording: its InstrumentInfo, alias, backing file, time span and
 * priority. Only the file and end time can change after construction, so a recording can be
 * extended or moved to another file while its start stays fixed.
 */
package velox.bookmap;

import java.io.File;

import velox.api.layer1.data.InstrumentInfo;

public class InstrumentRecording {
    private InstrumentInfo instrumentInfo;
    private String alias;
    private File recordingFile;

    /**
     * Stored, returned and printed; nothing here orders recordings by it.
     */
    private int priority;

    private long startTime;
    private long endTime;
    
    /**
     * Copies field values only; the InstrumentInfo and File references are shared with the other
     * recording.
     */
    public InstrumentRecording(InstrumentRecording other) {
        this(other.instrumentInfo, other.alias, other.recordingFile, other.startTime, other.endTime, other.priority);
    }
    
    public InstrumentRecording(InstrumentInfo instrumentInfo, String alias, File recordingFile, long startTime, long endTime, int priority) {
        this.instrumentInfo = instrumentInfo;
        this.alias = alias;
        this.recordingFile = recordingFile;
        this.startTime = startTime;
        this.endTime = endTime;
        this.priority = priority;
    }

    public InstrumentInfo getInstrumentInfo() {
        return instrumentInfo;
    }
    
    public String getAlias() {
        return alias;
    }
    
    public File getRecordingFile() {
        return recordingFile;
    }
    
    public void setRecordingFile(File recordingFile) {
        this.recordingFile = recordingFile;
    }
    
    public long getStartTime() {
        return startTime;
    }
    
    public long getEndTime() {
        return endTime;
    }
    
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        return "InstrumentRecording [instrumentInfo=" + instrumentInfo + ", file=" + recordingFile + ", startTime=" + startTime
                + ", endTime=" + endTime + ", priority=" + priority + "]";
    }
}
