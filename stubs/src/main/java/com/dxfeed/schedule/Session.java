// Stand-in for the dxFeed API class com.dxfeed.schedule.Session: only the members this project calls.
package com.dxfeed.schedule;

public final class Session {
    private final Schedule schedule;
    private final long startTime;
    private final long endTime;
    private final boolean trading;

    Session(Schedule schedule, long startTime, long endTime, boolean trading) {
        this.schedule = schedule;
        this.startTime = startTime;
        this.endTime = endTime;
        this.trading = trading;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isTrading() {
        return trading;
    }

    public Session findNextSession(SessionFilter filter) {
        return schedule.getSessionByTime(endTime);
    }

    public Session getPrevSession(SessionFilter filter) {
        return schedule.getSessionByTime(startTime - 1);
    }

    @Override
    public String toString() {
        return "Session{" + startTime + "-" + endTime + ", trading=" + trading + "}";
    }
}
