package com.yoyogames.runner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the game runner's native bridge, which is part of the engine and is not rebuilt.
 * Ds maps are kept in memory and each async event is queued with its map, for whoever plays the
 * game (the example, a test) to take. Events are queued from background threads too.
 */
public class RunnerJNILib {

    /** An async event as the game gets it: its id and its ds map. */
    public record AsyncEvent(int id, Map<String, Object> map) {
    }

    private static final List<Map<String, Object>> dsMaps = new ArrayList<>();
    private static final LinkedBlockingQueue<AsyncEvent> events = new LinkedBlockingQueue<>();

    /** Returns the index of a new, empty ds map; every caller passes null for the contents. */
    public static synchronized int jCreateDsMap(String[] keys, String[] values, double[] numbers) {
        dsMaps.add(new HashMap<>());
        return dsMaps.size() - 1;
    }

    public static synchronized void DsMapAddString(int map, String key, String value) {
        dsMaps.get(map).put(key, value);
    }

    public static synchronized void DsMapAddDouble(int map, String key, double value) {
        dsMaps.get(map).put(key, value);
    }

    public static synchronized void CreateAsynEventWithDSMap(int map, int eventId) {
        events.add(new AsyncEvent(eventId, dsMaps.get(map)));
    }

    /** Takes the next queued event, waiting up to the given time; null if none came. */
    public static AsyncEvent takeEvent(long timeoutMillis) throws InterruptedException {
        return events.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
