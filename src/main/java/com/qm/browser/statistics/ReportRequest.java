/*
 * Carries the session id, tag, event count and event list of one statistics upload;
 * StatisticsManager fills it through the setters and passes it to ApiRequest for sending.
 */
package com.qm.browser.statistics;

import java.util.List;

public class ReportRequest
{
    private String sessionId;
    private String tag;
    private int count;
    private List<EventRecord> events;

    public void setCount(int count)
    {
        this.count = count;
    }

    public void setEvents(List<EventRecord> events)
    {
        this.events = events;
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }
}
