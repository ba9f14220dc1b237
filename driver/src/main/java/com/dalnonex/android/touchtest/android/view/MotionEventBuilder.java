/*
 * Converts MotionEvents to and from a flat, positional JSON array form. It also builds event
 * sequences for taps, swipes, pans, pinches, two-finger paths and recorded multi-touch gestures.
 * eventToJson writes one event per array, with slots given by the ordinals of MotionEventKey and
 * PointerCoordsKey and times stored as offsets. parseEvents takes an array of such entries and
 * rebuilds the events from the current uptime. Every generator stamps its events from
 * SystemClock.uptimeMillis() and shares one down time per gesture, so each returned array is
 * ordered for dispatch. JsonException is rethrown wrapped in TouchTestDriverException.
 */
package com.dalnonex.android.touchtest.android.view;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.dalnonex.json.JsonException;
import com.dalnonex.json.PrecisionArray;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder.MultiTouchEventSnapshot;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder.TouchPointer;

import java.util.ArrayList;
import java.util.List;

/**
 * A serializer/parser and generator for {@code MotionEvent}s.
 *
 */
public final class MotionEventBuilder {

    /**
     * Keeps the full getAction() value, pointer index bits included, and writes the recorded view
     * position as given into the RECORDED_VIEW_X and RECORDED_VIEW_Y slots.
     */
    public static String eventToJson(MotionEvent e, int recordedViewX, int recordedViewY) {
        return serializeEvent(e, e.getAction(), recordedViewX, recordedViewY);
    }

    /**
     * Writes nine values in PointerCoordsKey order. readCoords reads them back by those ordinals,
     * so this order and the enum must change together.
     */
    private static void writeCoords(PrecisionArray array, MotionEvent.PointerCoords coords) throws JsonException {
        array.put(coords.orientation);
        array.put(coords.pressure);
        array.put(coords.size);
        array.put(coords.toolMajor);
        array.put(coords.toolMinor);
        array.put(coords.touchMajor);
        array.put(coords.touchMinor);
        array.put(coords.x);
        array.put(coords.y);
    }

    /**
     * Rebuilds coordinates from a nine-element array in PointerCoordsKey order, adding the offsets
     * to x and y only. For example, a stored x of 12.5 with offsetX 100 gives 112.5; parseEvents
     * passes 0, 0.
     */
    public static MotionEvent.PointerCoords readCoords(PrecisionArray pa, int offsetX, int offsetY) throws JsonException {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();

        coords.orientation = (float) pa.getDouble(PointerCoordsKey.ORIENTATION.ordinal());
        coords.pressure = (float) pa.getDouble(PointerCoordsKey.PRESSURE.ordinal());
        coords.size = (float) pa.getDouble(PointerCoordsKey.SIZE.ordinal());
        coords.toolMajor = (float) pa.getDouble(PointerCoordsKey.TOOL_MAJOR.ordinal());
        coords.toolMinor = (float) pa.getDouble(PointerCoordsKey.TOOL_MINOR.ordinal());
        coords.touchMajor = (float) pa.getDouble(PointerCoordsKey.TOUCH_MAJOR.ordinal());
        coords.touchMinor = (float) pa.getDouble(PointerCoordsKey.TOUCH_MINOR.ordinal());
        coords.x = (float) pa.getDouble(PointerCoordsKey.X.ordinal()) + offsetX;
        coords.y = (float) pa.getDouble(PointerCoordsKey.Y.ordinal()) + offsetY;

        return coords;
    }

    /**
     * Builds one array whose slots follow MotionEventKey: ten ints, four floats, the view
     * position, the pointer id list and the current sample. One array per historical sample
     * follows, starting at the HISTORY ordinal. The method has no throws clause, so
     * TouchTestDriverException is unchecked, and each JsonException is rethrown wrapped in it.
     */
    private static String serializeEvent(MotionEvent event, int action, int recordedViewX, int recordedViewY) {
        PrecisionArray json = new PrecisionArray();
        // Down time is stored relative to the driver's init timestamp, not as an absolute uptime.
        // For example, a down at 51000 with init at 50000 is written as 1000.
        long downTimeOffset = event.getDownTime() - TouchTestDriver.getInstance().getInitTimestamp();
        final int pointerCount = event.getPointerCount();
        final int historyCount = event.getHistorySize();
        json.put(action);
        json.put(event.getActionIndex());
        json.put(event.getDeviceId());
        json.put(downTimeOffset);
        json.put(event.getEdgeFlags());
        json.put(event.getFlags());
        json.put(event.getHistorySize());
        json.put(event.getMetaState());
        json.put(event.getPointerCount());
        json.put(event.getSource());
        try {
            json.put(event.getXPrecision());
            json.put(event.getYPrecision());
            // The raw minus local difference records how far the event's local coordinates are
            // shifted from the screen. For example, rawX 340 with x 40 stores 300.
            json.put(event.getRawX() - event.getX());
            json.put(event.getRawY() - event.getY());
        }
        catch (JsonException e) {
            throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON", e);
        }
        json.put(recordedViewX);
        json.put(recordedViewY);

        // Pointer ids are stored by pointer index, so id i pairs with the coordinate array at
        // detail position i + 1.
        PrecisionArray pointerIds = new PrecisionArray();
        for (int i = 0; i < pointerCount; ++i)
            pointerIds.put(event.getPointerId(i));
        json.put(pointerIds);

        PrecisionArray detailsList = new PrecisionArray();
        // Element 0 of the current sample is the event time minus the down time, so the sample is
        // timed from its own gesture start.
        detailsList.put(event.getEventTime() - event.getDownTime());
        for (int i = 0; i < pointerCount; ++i) {
            MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
            event.getPointerCoords(i, coords);

            PrecisionArray detail = new PrecisionArray();
            try {
                writeCoords(detail, coords);
            } catch (JsonException e) {
                throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON", e);
            }
            detailsList.put(detail);
        }
        json.put(detailsList);

        // Each historical sample becomes its own top-level array after the current sample, so
        // history h sits at index HISTORY + h. Each begins with its time relative to the down
        // time, followed by coordinates for every pointer in index order.
        for (int h = 0; h < historyCount; ++h) {
            PrecisionArray hist = new PrecisionArray();
            hist.put(event.getHistoricalEventTime(h) - event.getDownTime());
            for (int p = 0; p < pointerCount; ++p) {
                MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                event.getHistoricalPointerCoords(p, h, coords);

                PrecisionArray coordsArray = new PrecisionArray();
                try {
                    writeCoords(coordsArray, coords);
                } catch (JsonException e) {
                    throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON", e);
                }

                hist.put(coordsArray);
            }
            json.put(hist);
        }
        return json.toString();
    }

    /**
     * Expects a JSON array of entries in the serializeEvent layout and returns one event per
     * entry, in input order. Every event uses the uptime at the start of parsing as its down time
     * and adds its stored offset for the event time. This keeps the recorded spacing but not the
     * original absolute times.
     */
    public static MotionEvent[] parseEvents(String s, View view) {
        try {
            List<MotionEvent> events = new ArrayList<MotionEvent>();
            PrecisionArray json = new PrecisionArray(s);

            final long now = SystemClock.uptimeMillis();

            for (int n = 0; n < json.length(); ++n) {
                // Each element must itself be an array; anything else fails this cast with a
                // ClassCastException, which is not wrapped.
                PrecisionArray entry = (PrecisionArray) json.get(n);
                // The action is passed through unchanged, including any pointer index bits it was
                // recorded with.
                final int action = entry.getInt(MotionEventKey.ACTION.ordinal());
                final int deviceId = entry.getInt(MotionEventKey.DEVICE_ID.ordinal());
                final int edgeFlags = entry.getInt(MotionEventKey.EDGE_FLAGS.ordinal());
                final int flags = entry.getInt(MotionEventKey.FLAGS.ordinal());
                final int historyCount = entry.getInt(MotionEventKey.HISTORY_COUNT.ordinal());
                final int metaState = entry.getInt(MotionEventKey.META_STATE.ordinal());
                final int pointerCount = entry.getInt(MotionEventKey.POINTER_COUNT.ordinal());
                final int source = entry.getInt(MotionEventKey.SOURCE.ordinal());
                final float xPrecision = (float) entry.getDouble(MotionEventKey.X_PRECISION.ordinal());
                final float yPrecision = (float) entry.getDouble(MotionEventKey.Y_PRECISION.ordinal());
                final float xRecordingOffset = (float) entry.getDouble(MotionEventKey.X_RECORDING_OFFSET.ordinal());
                final float yRecordingOffset = (float) entry.getDouble(MotionEventKey.Y_RECORDING_OFFSET.ordinal());
                // the recorded view position is read but not applied
                final int recordedViewX = entry.getInt(MotionEventKey.RECORDED_VIEW_X.ordinal());
                final int recordedViewY = entry.getInt(MotionEventKey.RECORDED_VIEW_Y.ordinal());

                // Fetch the pointer IDs...
                final int pointerIds[] = new int[pointerCount];
                // Ids are read by index, matching the coordinate order of the detail arrays.
                PrecisionArray pids = (PrecisionArray) entry.get(MotionEventKey.POINTER_IDS_LIST.ordinal());
                for (int i = 0; i < pointerCount; ++i)
                    pointerIds[i] = pids.getInt(i);

                PrecisionArray details = (PrecisionArray) entry.get(MotionEventKey.POINTER_SPECIFIC_DETAILS_LIST.ordinal());
                // Get the base event time
                final long baseTime = details.getLong(0);
                // Slot i holds pointer index i and is filled from detail element i + 1, because
                // element 0 is the time offset.
                MotionEvent.PointerCoords[] curPointerCoords = new MotionEvent.PointerCoords[pointerCount];

                for (int i = 1; i < details.length(); ++i) {
                    curPointerCoords[i - 1] = readCoords((PrecisionArray) details.get(i), 0, 0);
                }

                // Null until the first sample is seen. The first sample creates the event with
                // obtain and later ones are appended with addBatch, so samples must be fed oldest
                // first.
                MotionEvent lastEvent = null;

                for (int i = 0; i < historyCount; i++) {
                    // History entries are read from HISTORY + i, matching where serializeEvent
                    // appended them.
                    details = entry.getArray(MotionEventKey.HISTORY.ordinal() + i);
                    long historyBaseTime = details.getLong(0);
                    MotionEvent.PointerCoords[] curCoord = new MotionEvent.PointerCoords[pointerCount];
                    for (int j = 1; j < details.length(); ++j)
                        curCoord[j - 1] = readCoords((PrecisionArray) details.get(j), 0, 0);
                    // The oldest historical sample starts the event and later ones are added in
                    // order, using the same now base as the event itself.
                    if (lastEvent == null)
                        lastEvent = MotionEvent.obtain(now, now + historyBaseTime, action, pointerCount, pointerIds, curCoord, metaState, xPrecision,
                                yPrecision, deviceId, edgeFlags, source, flags);
                    else
                        lastEvent.addBatch(now + historyBaseTime, curCoord, metaState);
                }
                // The recorded current sample comes last.
                if (lastEvent == null)
                    lastEvent = MotionEvent.obtain(now, now + baseTime, action, pointerCount, pointerIds, curPointerCoords, metaState, xPrecision,
                            yPrecision, deviceId, edgeFlags, source, flags);
                else
                    lastEvent.addBatch(now + baseTime, curPointerCoords, metaState);
                // With historyCount 0 the loop is skipped and the event is built from the current
                // sample alone. For example, history offsets 8 and 16 with a current offset of 24
                // give one event at now + 8, with batches at now + 16 and now + 24.
                events.add(lastEvent);
            }
            return events.toArray(new MotionEvent[events.size()]);
        } catch (JsonException e) {
            // A JsonException from any entry aborts the whole parse, and events already built are
            // not returned.
            throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON", e);
        }
    }

    /**
     * Builds a two-finger path: pointer 0 goes down at p1 and stays there, while pointer 1 goes
     * down at p2 and then follows path. Both lift in one ACTION_UP. Events are 50 ms apart under
     * one down time; for example, a two-point path gives five events at +0, +50, +100, +150 and
     * +200.
     */
    public static MotionEvent[] createPathEvents(Point p1, Point p2, Point... path) {
        List<MotionEvent> events = new ArrayList<MotionEvent>();
        long time = SystemClock.uptimeMillis();
        long currentTime = time;
        MotionEvent.PointerCoords coords1 = new MotionEvent.PointerCoords();
        coords1.pressure = 1;
        coords1.size = 1;
        coords1.x = p1.x;
        coords1.y = p1.y;
        // new int[1] holds the default value 0, so this single pointer has id 0.
        events.add(MotionEvent.obtain(time, currentTime, MotionEvent.ACTION_DOWN, 1, new int[1], new MotionEvent.PointerCoords[] { coords1 }, 0, 1, 1,
                4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));

        currentTime += 50;

        MotionEvent.PointerCoords coords2 = new MotionEvent.PointerCoords();
        coords2.pressure = 1;
        coords2.size = 1;
        coords2.x = p2.x;
        coords2.y = p2.y;

        // Ids {0, 1}: index 0 is the held pointer and index 1 the moving one.
        int[] pointerids2 = new int[2];
        pointerids2[1] = 1;

        // ACTION_POINTER_2_DOWN marks pointer index 1 going down while index 0 stays down.
        events.add(MotionEvent.obtain(time, currentTime, MotionEvent.ACTION_POINTER_2_DOWN, 2, pointerids2, new MotionEvent.PointerCoords[] { coords1,
                coords2 }, 0, 1, 1, 4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        // coords2 is the same object on every step and only its x and y are rewritten before each
        // obtain. coords1 is never changed.
        for (Point p : path) {
            currentTime += 50;
            coords2.x = p.x;
            coords2.y = p.y;
            int[] pointerids3 = new int[2];
            pointerids3[1] = 1;
            events.add(MotionEvent.obtain(time, currentTime, MotionEvent.ACTION_MOVE, 2, pointerids3, new MotionEvent.PointerCoords[] { coords1, coords2 },
                    0, 1, 1, 4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
        currentTime += 50;

        int[] pointerids4 = new int[2];
        pointerids4[1] = 1;
        // The final event reports both pointers at their last positions: pointer 1 is at the last
        // path point, or at p2 when path is empty.
        events.add(MotionEvent.obtain(time, currentTime, MotionEvent.ACTION_UP, 2, pointerids4, new MotionEvent.PointerCoords[] { coords1, coords2 },
                0, 1, 1, 4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        return events.toArray(new MotionEvent[events.size()]);
    }

    /**
     * Produces three single-pointer events (down, one move, up), each timePerStep apart, with x
     * going from x1 to the midpoint to x2. For example, x1 0, x2 100 and timePerStep 20 give x 0,
     * 50, 100 at +0, +20, +40.
     */
    public static MotionEvent[] createSwipeEvents(float x1, float y1, float x2, float y2, int numSteps, long timePerStep) {
        List<MotionEvent> events = new ArrayList<MotionEvent>();
        long time = SystemClock.uptimeMillis();
        long currentTime = time;
        MotionEvent.PointerCoords coords1 = new MotionEvent.PointerCoords();
        coords1.pressure = 1;
        coords1.size = 1;
        coords1.x = x1;
        coords1.y = y1;
        events.add(MotionEvent.obtain(time, currentTime, MotionEvent.ACTION_DOWN, 1, new int[1], new MotionEvent.PointerCoords[] { coords1 }, 0, 1, 1,
                4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));

        currentTime += timePerStep;

        coords1.x = (x1 + x2) / 2;

        events.add(MotionEvent.obtain(time, currentTime, MotionEvent.ACTION_MOVE, 1, new int[1], new MotionEvent.PointerCoords[] { coords1 }, 0, 1, 1,
                4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));

        currentTime += timePerStep;
        coords1.x = x2;
        events.add(MotionEvent.obtain(time, currentTime, MotionEvent.ACTION_UP, 1, new int[1], new MotionEvent.PointerCoords[] { coords1 }, 0, 1, 1,
                4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));

        return events.toArray(new MotionEvent[events.size()]);
    }

    /**
     * Down, move and up at one point with identical down and event times, so the tap has zero
     * duration. Each event gets its own coords object, and all share pointer id 0.
     */
    public static MotionEvent[] createTapEvents(float x, float y) {
        List<MotionEvent> events = new ArrayList<MotionEvent>();
        long time = SystemClock.uptimeMillis();

        MotionEvent.PointerCoords coords1 = new MotionEvent.PointerCoords();
        coords1.pressure = 1;
        coords1.size = 1;
        coords1.x = x;
        coords1.y = y;

        int[] pointerIds = new int[1];
        pointerIds[0] = 0;

        events.add(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, pointerIds, new MotionEvent.PointerCoords[] { coords1 }, 0, 1, 1,
                4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));

        MotionEvent.PointerCoords coords2 = new MotionEvent.PointerCoords();
        coords2.pressure = 1;
        coords2.size = 1;
        coords2.x = x;
        coords2.y = y;

        events.add(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 1, pointerIds, new MotionEvent.PointerCoords[] { coords2 }, 0, 1, 1,
                4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));

        MotionEvent.PointerCoords coords3 = new MotionEvent.PointerCoords();
        coords3.pressure = 1;
        coords3.size = 1;
        coords3.x = x;
        coords3.y = y;

        events.add(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 1, pointerIds, new MotionEvent.PointerCoords[] { coords3 }, 0, 1, 1,
                4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));

        return events.toArray(new MotionEvent[events.size()]);
    }

    /**
     * Pans one pointer by (moveX, moveY) in numSteps equal moves spaced timePerStep apart, then
     * lifts at the destination. For example, x 10, moveX 30, numSteps 3 and timePerStep 10 give
     * moves at x 20, 30, 40 at +10, +20, +30, then the up at x 40 at +30.
     */
    public static MotionEvent[] createPanEvents(float x, float y, float moveX, float moveY, int numSteps, long timePerStep) {
        List<MotionEvent> events = new ArrayList<MotionEvent>();
        long time = SystemClock.uptimeMillis();
        long currentTime = time;

        MotionEvent.PointerCoords coords1 = new MotionEvent.PointerCoords();
        coords1.pressure = 1;
        coords1.size = 1;
        coords1.x = x;
        coords1.y = y;

        int[] pointerIds = new int[1];
        pointerIds[0] = 0;

        events.add(MotionEvent.obtain(time, currentTime, MotionEvent.ACTION_DOWN, 1, pointerIds, new MotionEvent.PointerCoords[] { coords1 }, 0, 1, 1,
                4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));

        float destX = x + moveX;
        float destY = y + moveY;
        // Step size per move. With numSteps 0 the loop below does not run, so only the down and up
        // are produced, with the up at the destination and at the down's time.
        float xIntrStep = ((destX - x) / numSteps);
        float yIntrStep = ((destY - y) / numSteps);

        TTLog.log("Panning from: (" + x + ", " + y + ") to: (" + destX + ", " + destY + ")");

        for (int i = 1; i <= numSteps; ++i) {
            // Times are computed from the start time rather than accumulated, so move i is at time
            // + i * timePerStep.
            currentTime = time + (i * timePerStep);
            coords1.x = x + (i * xIntrStep);
            coords1.y = y + (i * yIntrStep);

            events.add(MotionEvent.obtain(time, currentTime, MotionEvent.ACTION_MOVE, 1, pointerIds, new MotionEvent.PointerCoords[] { coords1 }, 0, 1, 1,
                    4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));

        }
        coords1.x = destX;
        coords1.y = destY;

        // The up reuses the last move's event time, so it adds no further step of duration.
        events.add(MotionEvent.obtain(time, currentTime, MotionEvent.ACTION_UP, 1, pointerIds, new MotionEvent.PointerCoords[] { coords1 }, 0, 1, 1,
                4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));

        return events.toArray(new MotionEvent[events.size()]);
    }

    /**
     * Replays a recorded multi-touch gesture from snapshots whose pointer x and y are deltas. Each
     * delta is added to the matching pointer's absolute position in the previous snapshot and
     * written back into the current one, so the snapshots are mutated in place and become absolute
     * as the loop runs. Each event's time is the previous event's time plus the previous
     * snapshot's timestamp. me carries the down time of the gesture in progress.
     */
    public static MotionEvent[] createGestureEvents(MotionEvent.PointerCoords initialCoords, int numberOfActivePointers, List<MultiTouchEventSnapshot> gestures) {
        List<MotionEvent> motionEvents = new ArrayList<MotionEvent>();
        long downTime = SystemClock.uptimeMillis();

        MotionEvent.PointerCoords coords1 = new MotionEvent.PointerCoords();
        coords1.pressure = 1;
        coords1.size = 1;
        coords1.x = initialCoords.x;
        coords1.y = initialCoords.y;

        // The opening down uses initialCoords as an absolute position, before any snapshot is
        // applied.
        MotionEvent me = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 1, new int[1], new MotionEvent.PointerCoords[] { coords1 }, 0, 1, 1,
                2, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);

        motionEvents.add(me);
        List<TouchPointer> pointers = new ArrayList<TouchPointer>();
        // A starting snapshot holds pointer 0 at initialCoords, so the first snapshot's deltas are
        // taken from there.
        pointers.add(new TouchPointer(0, 0, initialCoords.x, initialCoords.y));
        MultiTouchEventSnapshot previousSnapshot = new MultiTouchEventSnapshot(pointers, 0, 0, numberOfActivePointers);

        for (MultiTouchEventSnapshot snapshot : gestures) {
            // A pointer went away: retire the previous active pointer and shift the indices after it down by one
            if (snapshot.getPointerCount() < previousSnapshot.getPointerCount()) {
                // For example, with ids 0, 1, 2 and the action pointer at id 1, that pointer
                // becomes -1 and the one at index 2 goes from id 2 to 1. The loop uses the id as
                // an index, so it relies on ids matching positions before the drop.
                int currentPointerId = previousSnapshot.getActionPointer().getPointerId();
                previousSnapshot.getActionPointer().setPointerId(-1);
                for (int i = currentPointerId + 1; i < previousSnapshot.getPointerCount(); i++) {
                    TouchPointer ptr = previousSnapshot.getPointer(i);
                    ptr.setPointerId(ptr.getPointerId() - 1);
                }
            }

            switch (snapshot.getAction()) {
                case MultiTouchEventSnapshot.ACTION_DOWN: // pointer down
                    List<MotionEvent.PointerCoords> cds = new ArrayList<MotionEvent.PointerCoords>();
                    boolean needDownEvent = false;
                    // All pointers except the last are existing ones, each offset from the
                    // previous snapshot's pointer at the same index; the new action pointer is
                    // added last below.
                    for (int i = 0; i < snapshot.getPointerCount() - 1; i++) {
                        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                        coords.pressure = 1;
                        coords.size = 1;
                        coords.x = previousSnapshot.getPointer(i).x + snapshot.getPointer(i).x;
                        coords.y = previousSnapshot.getPointer(i).y + snapshot.getPointer(i).y;
                        snapshot.getPointer(i).x = coords.x;
                        snapshot.getPointer(i).y = coords.y;
                        cds.add(coords);
                        if (!needDownEvent && snapshot.getPointer(i).getAction() == 1) {
                            needDownEvent = true;
                        }
                    }

                    int action;
                    if (needDownEvent) {
                        action = MotionEvent.ACTION_MOVE;
                    } else {
                        action = snapshot.getPointerCount() > 1 ? MotionEvent.ACTION_POINTER_2_DOWN : MotionEvent.ACTION_DOWN;
                    }

                    MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                    coords.pressure = 1;
                    coords.size = 1;
                    // The action pointer's position is its delta added to the previous snapshot's
                    // action pointer position.
                    coords.x = previousSnapshot.getActionPointer().x + snapshot.getActionPointer().x;
                    coords.y = previousSnapshot.getActionPointer().y + snapshot.getActionPointer().y;
                    snapshot.getActionPointer().x = coords.x;
                    snapshot.getActionPointer().y = coords.y;
                    cds.add(coords);

                    // Down time comes from me while a gesture is in progress. After a full lift me
                    // is null, so a new gesture takes this event's own time as its down time. The
                    // action stores the new pointer's index (count minus one) in the pointer index
                    // bits; for example, a third finger gives ACTION_POINTER_DOWN with index 2.
                    me = MotionEvent.obtain(me != null ? me.getDownTime() : motionEvents.get(motionEvents.size() - 1)
                            .getEventTime() + previousSnapshot.getTimestamp(),
                            me != null ? (motionEvents.get(motionEvents.size() - 1).getEventTime() + previousSnapshot.getTimestamp())
                                    : (motionEvents.get(motionEvents.size() - 1).getEventTime() + previousSnapshot.getTimestamp()),
                            snapshot.getPointerCount() > 1 ? MotionEvent.ACTION_POINTER_DOWN | ((snapshot.getPointerCount() - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_DOWN,
                            snapshot.getPointerCount(), snapshot.getPointerIds(), cds.toArray(new MotionEvent.PointerCoords[cds.size()]), 0, 1, 1,
                            2, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);

                    motionEvents.add(me);
                    break;
                case MultiTouchEventSnapshot.ACTION_MOVE: // move
                    cds = new ArrayList<MotionEvent.PointerCoords>();
                    // Every pointer in the snapshot moves, each offset from the previous
                    // snapshot's pointer at the same index.
                    for (int i = 0; i < snapshot.getPointerCount(); i++) {
                        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
                        c.pressure = 1;
                        c.size = 1;
                        c.x = previousSnapshot.getPointer(i).x + snapshot.getPointer(i).x;
                        c.y = previousSnapshot.getPointer(i).y + snapshot.getPointer(i).y;
                        snapshot.getPointer(i).x = c.x;
                        snapshot.getPointer(i).y = c.y;
                        cds.add(c);
                    }
                    // A move snapshot must arrive while a gesture is in progress, because
                    // me.getDownTime() needs me to be non-null.
                    motionEvents.add(MotionEvent.obtain(me.getDownTime(),
                            (motionEvents.get(motionEvents.size() - 1).getEventTime() + previousSnapshot.getTimestamp()), MotionEvent.ACTION_MOVE,
                            snapshot.getPointerCount(), snapshot.getPointerIds(), cds.toArray(new MotionEvent.PointerCoords[cds.size()]), 0, 1, 1,
                            2, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
                    break;
                case MultiTouchEventSnapshot.ACTION_UP: // pointer up
                    cds = new ArrayList<MotionEvent.PointerCoords>();
                    for (int i = 0; i < snapshot.getPointerCount(); i++) {
                        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
                        c.pressure = 1;
                        c.size = 1;
                        // Previous positions are looked up by pointer id rather than by index,
                        // since the removal step above may have renumbered the ids.
                        c.x = previousSnapshot.findPointerById(i).x + snapshot.getPointer(i).x;
                        c.y = previousSnapshot.findPointerById(i).y + snapshot.getPointer(i).y;
                        snapshot.getPointer(i).x = c.x;
                        snapshot.getPointer(i).y = c.y;
                        cds.add(c);
                    }
                    // With more than one pointer, one finger lifts while the others stay down; a
                    // single pointer ends the gesture with ACTION_UP.
                    action = snapshot.getPointerCount() > 1 ? MotionEvent.ACTION_POINTER_UP : MotionEvent.ACTION_UP;
                    motionEvents.add(MotionEvent.obtain(me.getDownTime(),
                            (motionEvents.get(motionEvents.size() - 1).getEventTime() + previousSnapshot.getTimestamp()), action, snapshot.getPointerCount(),
                            snapshot.getPointerIds(), cds.toArray(new MotionEvent.PointerCoords[cds.size()]), 0, 1, 1,
                            2, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));

                    // Clearing me after the last finger lifts makes the next down snapshot start
                    // with a new down time.
                    if (snapshot.getPointerCount() == 1) {
                        me = null;
                    }
                    break;
            }
            // The mutated, now absolute snapshot becomes the base for the next snapshot's deltas,
            // and its timestamp sets the next time gap.
            previousSnapshot = snapshot;
        }
        return motionEvents.toArray(new MotionEvent[motionEvents.size()]);
    }

    /**
     * Builds a two-finger pinch centred on the midpoint of the two points. The spread is scaled by
     * scaleFactor and each end moves out or in by half the change. For example, x1 100 and x2 200
     * with scaleFactor 2 end at 50 and 250; with 0.5 they end at 125 and 175.
     */
    public static MotionEvent[] createPinchEvents(float x1, float y1, float x2, float y2, float scaleFactor, int numSteps, long timePerStep) {
        List<MotionEvent> events = new ArrayList<MotionEvent>();
        long time = SystemClock.uptimeMillis();

        float xDist = x2 - x1;
        float yDist = y2 - y1;
        float newXDist = xDist * scaleFactor;
        float newYDist = yDist * scaleFactor;
        float xDistDiff = (newXDist - xDist);
        float yDistDiff = (newYDist - yDist);

        float newX1 = x1 - (xDistDiff / 2);
        float newY1 = y1 - (yDistDiff / 2);
        float newX2 = x2 + (xDistDiff / 2);
        float newY2 = y2 + (yDistDiff / 2);

        MotionEvent.PointerCoords coords1 = new MotionEvent.PointerCoords();
        coords1.pressure = 1;
        coords1.size = 1;
        coords1.x = x1;
        coords1.y = y1;

        int[] pointerIds = new int[1];
        pointerIds[0] = 0;

        events.add(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, pointerIds, new MotionEvent.PointerCoords[] { coords1 }, 0, 1, 1,
                4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));

        MotionEvent.PointerCoords coords2 = new MotionEvent.PointerCoords();
        coords2.pressure = 1;
        coords2.size = 1;
        coords2.x = x2;
        coords2.y = y2;

        int pointerids2[] = new int[2];
        pointerids2[1] = 1;

        // Both pointers go down at the same time, pointer 1 via ACTION_POINTER_2_DOWN with ids {0,
        // 1}.
        events.add(MotionEvent.obtain(time, time, MotionEvent.ACTION_POINTER_2_DOWN, 2, pointerids2, new MotionEvent.PointerCoords[] { coords1, coords2 }, 0,
                1, 1, 4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));

        TTLog.log("Pinching from: (" + x1 + ", " + y1 + "), (" + x2 + ", " + y2 + ")" + " to: (" + newX1 + ", " + newY1 + "), (" + newX2 + ", " + newY2 + ")");

        // Now we create the intermediate steps
        float newX1IntrStep = ((newX1 - x1) / numSteps);
        // Per-step change for each coordinate, so both fingers move in a straight line and step
        // numSteps lands on the targets.
        float newX2IntrStep = ((newX2 - x2) / numSteps);
        float newY1IntrStep = ((newY1 - y1) / numSteps);
        float newY2IntrStep = ((newY2 - y2) / numSteps);

        for (int i = 1; i <= numSteps; ++i) {
            // Times count from the start, so numSteps 5 with timePerStep 10 puts the moves at +10
            // through +50.
            long currentTime = time + (i * timePerStep);

            coords1.x = x1 + (i * newX1IntrStep);
            coords1.y = y1 + (i * newY1IntrStep);

            coords2.x = x2 + (i * newX2IntrStep);
            coords2.y = y2 + (i * newY2IntrStep);

            int pointerid3[] = new int[2];
            pointerid3[1] = 1;

            events.add(MotionEvent.obtain(time, currentTime, MotionEvent.ACTION_MOVE, 2, pointerid3, new MotionEvent.PointerCoords[] { coords1, coords2 }, 0,
                    1, 1, 4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        }

        // The lift uses the exact targets rather than the last values from the loop.
        coords1.x = newX1;
        coords1.y = newY1;

        coords2.x = newX2;
        coords2.y = newY2;

        int pointerid4[] = new int[2];
        pointerid4[1] = 1;

        // Both lifts share the last move's event time; with numSteps 0 that is the down time.
        long endTime = events.get(events.size() - 1).getEventTime();

        // The first pointer is lifted, then ACTION_UP lifts the second.
        events.add(MotionEvent.obtain(time, endTime, MotionEvent.ACTION_POINTER_1_UP, 2, pointerid4, new MotionEvent.PointerCoords[] { coords1, coords2 }, 0, 1,
                1, 4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        // After the first finger lifts, ACTION_UP carries only pointer id 1, at its final
        // position.
        events.add(MotionEvent.obtain(time, endTime, MotionEvent.ACTION_UP, 1, new int[] { 1 }, new MotionEvent.PointerCoords[] { coords2 }, 0, 1,
                1, 4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));

        return events.toArray(new MotionEvent[events.size()]);
    }
}
