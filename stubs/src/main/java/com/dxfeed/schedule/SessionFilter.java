// Stand-in for the dxFeed API class com.dxfeed.schedule.SessionFilter: only the constants this project names.
package com.dxfeed.schedule;

public enum SessionFilter {
    ANY
}
