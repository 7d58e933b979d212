/*
 * Records browser statistics events and uploads them in batches. recordEvent filters by the
 * enabled-type switch string: type 1 only bumps in-memory counters, type 6 stores one row per
 * batchSize calls, and other types store one row each. Rows go to a database worker thread, which
 * inserts them and, unless one is already pending, queues an upload on a network worker 60 seconds
 * later. Each worker quits its looper once its queue is empty and is recreated on demand. An
 * upload sends the last hour of rows plus the type 1 counts, and on a 200 reply deletes the sent
 * rows and subtracts the sent counts.
 */
package com.qm.browser.statistics;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.qm.browser.config.ConfigManager;
import com.qm.browser.sessionid.SessionIdCache;
import com.qm.browser.utils.ApiRequest;
import com.qm.browser.utils.DialogUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsManager
{
    /**
     * Created lazily by getInstance or getDefaultInstance and cleared by stop, so the next call
     * builds a fresh manager.
     */
    private static StatisticsManager instance = null;

    private HandlerThread networkThread = null;
    private NetworkHandler networkHandler = null;
    private EventStore eventStore = null;
    private HandlerThread dbThread = null;
    private DbHandler dbHandler = null;

    private Context context = null;
    /**
     * Index i is event type i; it stays null until a non-empty switch string is applied, and
     * recordEvent drops every event while it is null.
     */
    private boolean enabledTypes[] = null;

    /**
     * batchSize is how many type 6 calls make one stored row; batchCounter counts calls in the
     * current batch, starting at 1.
     */
    private int batchSize = 1;
    private int batchCounter = 1;
    
    /**
     * accumulated count reported as source type of the next batched type 6 event
     */
    private int pendingCount = 0;

    /**
     * the real-time counters of type 1 events by source type.<br/>
     * wait for upload.
     */
    private int eventCounts[] = { 0, 0, 0, 0 };

    /**
     * this counter is snapshot of the type 1 event counters.
     */
    private int snapshotCounts[] = { 0, 0, 0, 0 };

    /**
     * Runs on the database thread: each what=0 message inserts its record, then schedules an
     * upload. running is read and changed under this handler's lock, so enqueueDbEvent can tell
     * whether the looper will still take messages.
     */
    private class DbHandler extends Handler
    {
        public boolean running = false;

        public DbHandler(Looper looper)
        {
            super(looper);
            running = true;
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                EventRecord event = (EventRecord) msg.obj;
                eventStore.insertEvent(event);
                scheduleUpload();
                // The empty-queue check and the quit happen under the lock enqueueDbEvent holds
                // while sending, so no message can be posted between them.
                synchronized (this)
                {
                    if (!hasMessages(0))
                    {
                        running = false;
                        getLooper().quit();
                    }
                }
            }
        }
    }

    /**
     * Same lifecycle as DbHandler, but each message runs one upload; scheduleUpload sends under
     * this handler's lock.
     */
    private class NetworkHandler extends Handler
    {
        public boolean running = false;

        public NetworkHandler(Looper looper)
        {
            super(looper);
            running = true;
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                uploadEvents();
                synchronized (this)
                {
                    if (!hasMessages(0))
                    {
                        running = false;
                        getLooper().quit();
                    }
                }
            }
        }
    }

    private StatisticsManager(Context ctx)
    {
        context = ctx;
        eventStore = new EventStore(context);

        // The initial switch and batch size come from stored config; SwitchConfigLoader can
        // replace both later.
        setEnabledTypes(ConfigManager.getStaSwitch());
        setBatchSize(ConfigManager.getStaSpace());
    }

    /**
     * Reuses the current database handler if it still reports running; otherwise it starts a new
     * HandlerThread and handler, and the old thread ends once its looper has quit.
     */
    private void ensureDbThread()
    {
        boolean running = false;
        if (dbHandler != null)
        {
            synchronized (dbHandler)
            {
                running = dbHandler.running;
            }
        }
        if (null == dbHandler || !running)
        {
            dbThread = new HandlerThread("Statistics Database Thread");
            dbThread.start();
            dbHandler = new DbHandler(dbThread.getLooper());
        }
    }

    /**
     * Mirrors ensureDbThread for the upload worker.
     */
    private void ensureNetworkThread()
    {
        boolean running = false;
        if (networkHandler != null)
        {
            synchronized (networkHandler)
            {
                running = networkHandler.running;
            }
        }
        if (null == networkHandler || !running)
        {
            networkThread = new HandlerThread("Statistics Network Thread");
            networkThread.start();
            networkHandler = new NetworkHandler(networkThread.getLooper());
        }
    }

    /**
     * Goes through getDefaultInstance, so with no live manager it first builds one and then tears
     * it down.
     */
    public static void release()
    {
        StatisticsManager.getDefaultInstance().stop();
    }

    public static StatisticsManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new StatisticsManager(context);
        }
        return instance;
    }

    public static StatisticsManager getDefaultInstance()
    {
        if (instance == null)
        {
            instance = new StatisticsManager(DialogUtils.appContext);
        }
        return instance;
    }

    /**
     * Posts at most one upload, 60,000 ms after the first request in a quiet period; calls made
     * while one is queued change nothing, so events within that minute share one upload.
     */
    private void scheduleUpload()
    {
        ensureNetworkThread();
        synchronized (networkHandler)
        {
            if (!networkHandler.running)
            {
                ensureNetworkThread();
            }
            if (!networkHandler.hasMessages(0))
            {
                Message m = networkHandler.obtainMessage(0);
                networkHandler.sendMessageDelayed(m, 60000L);
            }
        }
    }

    private void enqueueDbEvent(EventRecord event)
    {
        ensureDbThread();
        synchronized (dbHandler)
        {
            // A worker that quit since ensureDbThread is replaced; one still running can't quit
            // before the message is queued, as its quit check waits for this lock.
            if (!dbHandler.running)
            {
                ensureDbThread();
            }
            Message m = dbHandler.obtainMessage(0);
            m.obj = event;
            dbHandler.sendMessage(m);
        }
    }

    /**
     * Runs on the network thread. now fixes both the query window and the delete cutoff, so the
     * rows that are sent are the rows that get deleted.
     */
    private void uploadEvents()
    {
        long now = System.currentTimeMillis();
        List<EventRecord> events = eventStore.queryRecentEvents(now);
        String result = null;
        try
        {
            if (enabledTypes[1])
            {
                // Copies the live counters into snapshotCounts; recordEvent may keep incrementing
                // eventCounts during the request, and commitSnapshot later subtracts only what was
                // sent.
                int[] counts = takeSnapshot();
                for (int i = 0, length = counts.length; i < length; i++)
                {
                    if (counts[i] == 0) continue;
                    EventRecord record = new EventRecord(null);
                    record.setEventType(1);
                    // Array slot i holds source type i+1.
                    record.setSourceType(i + 1);
                    record.setSourceCount(counts[i]);
                    // Each count record gets a distinct time, now minus its slot index; for
                    // example, slot 2 gets now - 2.
                    record.setEventTime(now - i);
                    events.add(record);
                }
            }
        }
        catch (Exception e){e.printStackTrace();}
        // Nothing to send: no rows in the last hour and no non-zero counts.
        if (events == null || events.size() == 0) return;
        String url = ConfigManager.getMetaDataString("statistics_server");
        ReportRequest report = new ReportRequest();
        String sessionId = SessionIdCache.getDefaultInstance().getSessionId();
        // With a null or "#" session id the upload is skipped, and the rows and counts stay for a
        // later attempt.
        if (sessionId == null || "#".equals(sessionId)) return;
        report.setSessionId(sessionId);
        report.setTag("SDFQ34R");
        report.setCount(events.size());
        report.setEvents(events); 
        ApiRequest request = ApiRequest.create(url);
        try
        {
            result = request.parse(report, String.class, context);
        }
        catch (Exception e){e.printStackTrace();}

        if (result == null || result.equals("")) return;
        try
        {
            JSONObject response = new JSONObject(result);
            Object tag = response.get("tag");
            // The reply is acted on only when its tag echoes the request tag.
            if ("SDFQ34R".equals(tag))
            {
                Object code = response.get("code");
                if ("200".equals(code))
                {
                    // On 200 the sent window is removed and the snapshotted counts are subtracted
                    // from the live ones.
                    eventStore.deleteEventsBefore(now);
                    commitSnapshot();
                }
                else if ("491".equals(code))
                {
                    // On 491 the cached session id is cleared and the data is kept.
                    SessionIdCache.getDefaultInstance().clearSessionId();
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    public void recordEvent(int eventType, int sourceType, String sourceData, int sourceCount)
    {
        // Events are stored only when the switch string has a '1' at the event type's index; for
        // "0101", types 1 and 3 pass.
        if (eventType < 0) return;
        if (enabledTypes == null || eventType >= enabledTypes.length || !enabledTypes[eventType]) return;
        int recordedSourceType = sourceType;
        if (eventType == 1)
        {
            // type 1 events are only counted in memory and added at upload time
            eventCounts[sourceType-1]++;
            // An upload is still scheduled so the counts go out without any row being written.
            scheduleUpload();
            return;
        }
        else if (eventType == 6)
        {
            // Type 6 rows record the batch size as their count, whatever count the caller passed.
            sourceCount = batchSize;
            // With batchSize 3, the first two calls only advance batchCounter to 2 and 3; the
            // third stores a row and resets the counter to 1.
            if (batchCounter < batchSize)
            {
                batchCounter++; 
                scheduleUpload();
                return;
            }
            else
            {
                batchCounter = 1;
                recordedSourceType = pendingCount;
                pendingCount = 0;
            }
        }
        EventRecord record = new EventRecord(eventType, recordedSourceType, sourceData, sourceCount);
        // Insertion happens on the database thread, so recordEvent returns before the row exists.
        enqueueDbEvent(record);
    }

    public void incrementPendingCount()
    {
        pendingCount++;
    }

    /**
     * Quits both worker loopers under their locks so a handler mid-message sees running as false,
     * then closes the store and drops the singleton so the next getInstance or getDefaultInstance
     * builds a new one.
     */
    public void stop()
    {
        if (dbHandler != null)
        {
            synchronized (dbHandler)
            {
                if (dbHandler.running)
                {
                    dbHandler.running = false;
                    dbHandler.getLooper().quit();
                }
                dbHandler = null;
            }
        }
        if (networkHandler != null)
        {
            synchronized (networkHandler)
            {
                if (networkHandler.running)
                {
                    networkHandler.running = false;
                    networkHandler.getLooper().quit();
                }
                networkHandler = null;
            }
        }
        eventStore.close();
        instance = null;
    }

    /**
     * Returns the shared snapshot array itself, so its contents change on the next call.
     */
    public int[] takeSnapshot()
    {
        for (int i = 0; i < 4; i++)
        {
            snapshotCounts[i] = eventCounts[i];
        }
        return snapshotCounts;
    }

    /**
     * Follows a takeSnapshot whose counts were sent; subtracting keeps counts added during the
     * upload, so 5 live with 3 sent leaves 2.
     */
    public void commitSnapshot()
    {
        for (int i = 0; i < 4; i++)
        {
            eventCounts[i] -= snapshotCounts[i];
        }
    }

    /**
     * Non-positive values become 1; null, empty or non-numeric input leaves the current size
     * unchanged.
     */
    public void setBatchSize(String size)
    {
        try
        {
            if (size != null && !size.equals(""))
            {
                int n = Integer.parseInt(size);
                batchSize = n > 0 ? n : 1;
            }
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds one flag per character: any character other than '1' disables that type, and types
     * beyond the string's length stay disabled. Null or empty input keeps the current flags.
     */
    public void setEnabledTypes(String sSwitch)
    {
        if (sSwitch == null || sSwitch.equals("")) return;
        int len = sSwitch.length();
        enabledTypes = new boolean[len];
        char chs[] = sSwitch.toCharArray();
        for (int i = 0; i < len; i++)
        {
            if (chs[i] == '1')
                enabledTypes[i] = true;
            else
                enabledTypes[i] = false;
        }
    }

}
