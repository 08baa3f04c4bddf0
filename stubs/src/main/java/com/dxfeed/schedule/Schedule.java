// Stand-in for the dxFeed API class com.dxfeed.schedule.Schedule: sessions from a trading-hours string like
// "NewYorkUS(rt=0300;0=p04000930r09301600a16002000)" (every day the same; listed HHMMHHMM spans trade, gaps do not).
package com.dxfeed.schedule;

import com.dxfeed.ipf.InstrumentProfile;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Schedule {
    private static final Pattern SPAN = Pattern.compile("[a-z](\\d{4})(\\d{4})");

    private final ZoneId zone;
    private final List<int[]> tradingMinutes = new ArrayList<>();

    private Schedule(String tradingHours) {
        String hours = tradingHours == null ? "" : tradingHours;
        zone = hours.startsWith("NewYorkUS(") ? ZoneId.of("America/New_York") : ZoneOffset.UTC;
        int open = hours.indexOf('(');
        int close = hours.lastIndexOf(')');
        if (open >= 0 && close > open) {
            for (String part : hours.substring(open + 1, close).split(";")) {
                if (part.startsWith("0=")) {
                    Matcher m = SPAN.matcher(part.substring(2));
                    while (m.find()) {
                        int start = minutes(m.group(1));
                        int end = minutes(m.group(2));
                        tradingMinutes.add(new int[] { start, end <= start ? 24 * 60 : end });
                    }
                }
            }
        }
        if (tradingMinutes.isEmpty()) {
            tradingMinutes.add(new int[] { 0, 24 * 60 });
        }
    }

    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(2));
    }

    public static Schedule getInstance(InstrumentProfile profile) {
        return new Schedule(profile.getTradingHours());
    }

    public Session getSessionByTime(long time) {
        LocalDate day = Instant.ofEpochMilli(time).atZone(zone).toLocalDate();
        long dayStart = day.atStartOfDay(zone).toInstant().toEpochMilli();
        long dayEnd = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        long from = dayStart;
        for (int[] span : tradingMinutes) {
            long start = Math.min(dayEnd, dayStart + span[0] * 60_000L);
            long end = Math.min(dayEnd, dayStart + span[1] * 60_000L);
            if (time < start) {
                return new Session(this, from, start, false);
            }
            if (time < end) {
                return new Session(this, start, end, true);
            }
            from = Math.max(from, end);
        }
        return new Session(this, from, dayEnd, false);
    }
}
