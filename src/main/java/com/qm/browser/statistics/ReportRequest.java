package com.qm.browser.statistics;

import java.util.List;

/**
 * Filled by StatisticsManager.uploadEvents with the session id, tag, event count and event list,
 * then handed to ApiRequest.parse.
 */
public class ReportRequest
{
    public void setCount(int count)
    {
    }

    public void setEvents(List<EventRecord> events)
    {
    }

    public void setSessionId(String sessionId)
    {
    }

    public void setTag(String tag)
    {
    }
}
