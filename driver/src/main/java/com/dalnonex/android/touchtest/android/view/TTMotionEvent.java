package com.dalnonex.android.touchtest.android.view;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.View;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A MotionEvent class for serialization and parsing
 */
public final class TTMotionEvent {

    /**
     * Serialize a MotionEvent to a JSON string to be played back at a later date.
     * 
     * @param motionEvent the motion event to serialize
     * @param xOffset     the x offset of the view on the screen
     * @param yOffset     the y offset of the view on the screen
     * 
     * @return            a JSON string representing the MotionEvent
     */
    public static String serializeEvent(final MotionEvent motionEvent, final int xOffset, final int yOffset) {
        // The event's own action code is written; the private overload lets a caller write a
        // different one.
        return serializeEvent(motionEvent, motionEvent.getAction(), xOffset, yOffset);
    }

    /**
     * Serialize a single {@link PointerCoords} as a JSON array to the supplied JsonGenerator.
     * 
     * NOTE: The pointerId is not part of this structure.
     * 
     * @param jsonGen      the JsonGenerator to add this pointer structure to
     * @param pointerCoord the pointerCoord to serialize
     * 
     * @throws IOException if writing fails
     */
    private static void writePointerCoords(final JsonGenerator jsonGen,
            final PointerCoords pointerCoord) throws IOException {
        // The field order here must match readPointerCoords exactly. Each sample is nine numbers,
        // and the pointer id is carried separately in the pointer-id array.
        jsonGen.writeStartArray();
        jsonGen.writeNumber(pointerCoord.orientation);
        jsonGen.writeNumber(pointerCoord.pressure);
        jsonGen.writeNumber(pointerCoord.size);
        jsonGen.writeNumber(pointerCoord.toolMajor);
        jsonGen.writeNumber(pointerCoord.toolMinor);
        jsonGen.writeNumber(pointerCoord.touchMajor);
        jsonGen.writeNumber(pointerCoord.touchMinor);
        jsonGen.writeNumber(pointerCoord.x);
        jsonGen.writeNumber(pointerCoord.y);
        jsonGen.writeEndArray();
    }

    /**
     * Read a single PointerCoords, stored as a JSON array, from the supplied JsonParser.
     * 
     * @param jsonParser the parser to read
     * @param xOffset    the x offset to be added to the value
     * @param yOffset    the y offset to be added to the value
     * 
     * @throws IOException if reading fails
     */
    private static PointerCoords readPointerCoords(final JsonParser jsonParser, final int xOffset,
            final int yOffset) throws IOException {
        final PointerCoords pc = new PointerCoords();

        readStartArray(jsonParser);
        // Every field here must be a JSON float token, such as 3.0. An integer token such as 3 is
        // rejected by readFloat, so these values must keep being written from float fields.
        pc.orientation = readFloat(jsonParser);
        pc.pressure = readFloat(jsonParser);
        pc.size = readFloat(jsonParser);
        pc.toolMajor = readFloat(jsonParser);
        pc.toolMinor = readFloat(jsonParser);
        pc.touchMajor = readFloat(jsonParser);
        pc.touchMinor = readFloat(jsonParser);
        // Only x and y are shifted by the offsets; the other seven fields are taken as stored.
        pc.x = readFloat(jsonParser) + xOffset;
        pc.y = readFloat(jsonParser) + yOffset;
        readEndArray(jsonParser);

        return pc;
    }

    /**
     * Serializes a MotionEvent object to a JSON string
     * 
     * @param motionEv   The MotionEvent to serialize
     * @param action     The action code this event represents.
     *                   It is written in place of the event's own action code.
     * @param xOffset    the x offset of the view on the screen
     * @param yOffset    the y offset of the view on the screen
     * @return           The converted JSON string
     */
    private static String serializeEvent(final MotionEvent motionEv, final int action, final int xOffset,
            final int yOffset) {
        try {
            final StringWriter writer = new StringWriter();
            final JsonFactory f = new JsonFactory();
            final JsonGenerator jsonGenerator = f.createJsonGenerator(writer);

            // Layout of one serialized event, which parse reads back by position: action,
            // actionIndex, deviceId, relative downTime, edgeFlags, flags, historySize, metaState,
            // pointerCount, source, xPrecision, yPrecision, rawX-x, rawY-y, xOffset, yOffset, then
            // a pointer-id array, a current-sample array, and historySize historical-sample
            // arrays. Reordering, adding or removing a field here breaks parse unless it changes
            // in step.
            jsonGenerator.writeStartArray();
            // The down time is stored relative to the driver's init timestamp rather than as an
            // absolute uptime.
            final long relativeDownTime = motionEv.getDownTime() - TouchTestDriver.getInstance().getInitTimestamp();

            final int pc = motionEv.getPointerCount();
            final int hs = motionEv.getHistorySize();

            jsonGenerator.writeNumber(action);
            jsonGenerator.writeNumber(motionEv.getActionIndex());
            jsonGenerator.writeNumber(motionEv.getDeviceId());
            jsonGenerator.writeNumber(relativeDownTime);
            jsonGenerator.writeNumber(motionEv.getEdgeFlags());
            jsonGenerator.writeNumber(motionEv.getFlags());
            jsonGenerator.writeNumber(motionEv.getHistorySize());
            jsonGenerator.writeNumber(motionEv.getMetaState());
            jsonGenerator.writeNumber(motionEv.getPointerCount());
            jsonGenerator.writeNumber(motionEv.getSource());
            jsonGenerator.writeNumber(motionEv.getXPrecision());
            jsonGenerator.writeNumber(motionEv.getYPrecision());
            // This is the difference between the screen and view-local coordinates of the first
            // pointer, which gives the view's on-screen offset at the time of recording.
            jsonGenerator.writeNumber(motionEv.getRawX() - motionEv.getX());
            jsonGenerator.writeNumber(motionEv.getRawY() - motionEv.getY());
            jsonGenerator.writeNumber(xOffset);
            jsonGenerator.writeNumber(yOffset);
            jsonGenerator.writeStartArray();

            for (int i = 0; i < pc; i++) {
                jsonGenerator.writeNumber(motionEv.getPointerId(i));
            }

            jsonGenerator.writeEndArray();
            jsonGenerator.writeStartArray();

            // The current sample's time is stored as an offset from the down time. A value of 0
            // means the event happened at touch-down.
            jsonGenerator.writeNumber(motionEv.getEventTime() - motionEv.getDownTime());
            for (int i = 0; i < pc; i++) {
                final PointerCoords pointerCoords = new PointerCoords();
                motionEv.getPointerCoords(i, pointerCoords);
                writePointerCoords(jsonGenerator, pointerCoords);
            }

            jsonGenerator.writeEndArray();

            for (int i = 0; i < hs; i++) {
                jsonGenerator.writeStartArray();

                // Historical times use the same down-time base as the current sample.
                jsonGenerator.writeNumber(motionEv.getHistoricalEventTime(i) - motionEv.getDownTime());
                for (int ii = 0; ii < motionEv.getPointerCount(); ii++) {
                    final PointerCoords pointerCoords = new PointerCoords();
                    motionEv.getHistoricalPointerCoords(ii, i, pointerCoords);
                    writePointerCoords(jsonGenerator, pointerCoords);
                }

                jsonGenerator.writeEndArray();
            }

            jsonGenerator.writeEndArray();

            // The generator buffers its output, so it must be flushed before the writer's contents
            // are complete.
            jsonGenerator.flush();
            return writer.toString();
        } catch (final IOException e) {
            // An IOException from the generator is wrapped, and its message is passed along as the
            // single message argument.
            throw new TouchTestDriverException("TouchTestDriverException.JSONSerializationFailure", e,
                    new Object[] { e.getMessage() });
        }
    }

    /**
     * Parse the supplied string as an array of MotionEvents.
     * 
     * @param eventsAsJSON the JSON string to parse
     * @param view         the view the events are meant for (not used)
     * 
     * @return an array of MotionEvents
     */
    public static MotionEvent[] parse(final String eventsAsJSON, final View view) {
        try {
            final List<MotionEvent> events = new ArrayList<MotionEvent>();
            final JsonFactory f = new JsonFactory();
            final JsonParser jsonParser = f.createJsonParser(eventsAsJSON);

            readStartArray(jsonParser);

            // Every parsed event shares this one base time: downTime becomes now and eventTime
            // becomes now plus the stored offset. For example, a stored offset of 120 with now =
            // 5000 replays at 5120. Each event keeps its recorded spacing from its own down time.
            final long now = SystemClock.uptimeMillis();
            // The outer array holds one nested array per event, and the loop stops at the first
            // token that does not open one. An empty outer array therefore yields an empty result.
            while (jsonParser.nextToken() == JsonToken.START_ARRAY) {
                final int action = readInt(jsonParser);
                /*actionIndex*/readInt(jsonParser);
                final int deviceId = readInt(jsonParser);
                /*downTime*/readLong(jsonParser);
                final int edgeFlags = readInt(jsonParser);
                final int flags = readInt(jsonParser);
                final int historySize = readInt(jsonParser);
                final int metaState = readInt(jsonParser);
                final int pointerCount = readInt(jsonParser);
                final int source = readInt(jsonParser);
                final float xPrecision = readFloat(jsonParser);
                final float yPrecision = readFloat(jsonParser);
                /*xDiff*/readFloat(jsonParser);
                /*yDiff*/readFloat(jsonParser);
                /*view x*/readInt(jsonParser);
                /*view y*/readInt(jsonParser);
                // With both offsets at zero, coordinates are replayed exactly as they were stored.
                final int xOffset = 0;
                final int yOffset = 0;
                final int[] pointerIds = new int[pointerCount];

                readStartArray(jsonParser);
                for (int i = 0; i < pointerCount; i++) {
                    pointerIds[i] = readInt(jsonParser);
                }
                readEndArray(jsonParser);

                readStartArray(jsonParser);
                final long originalEventTime = readLong(jsonParser);
                final PointerCoords[] pcArr = new PointerCoords[pointerCount];
                for (int i = 0; i < pointerCount; i++) {
                    pcArr[i] = readPointerCoords(jsonParser, xOffset, yOffset);
                }
                readEndArray(jsonParser);

                final long[] histTimes = new long[historySize];
                final PointerCoords[][] histCoords = new PointerCoords[historySize][];
                for (int i = 0; i < historySize; i++) {
                    readStartArray(jsonParser);
                    final long time = readLong(jsonParser);
                    final PointerCoords[] pointArr = new PointerCoords[pointerCount];
                    for (int j = 0; j < pointerCount; j++) {
                        pointArr[j] = readPointerCoords(jsonParser, xOffset, yOffset);
                    }

                    histTimes[i] = time;
                    histCoords[i] = pointArr;
                    readEndArray(jsonParser);
                }

                // The event starts from the oldest sample; later historical samples and finally
                // the current sample are appended in order, so the current sample stays current.
                final MotionEvent mev = MotionEvent.obtain(now,
                        now + (historySize > 0 ? histTimes[0] : originalEventTime), action, pointerCount,
                        pointerIds, historySize > 0 ? histCoords[0] : pcArr, metaState, xPrecision, yPrecision,
                        deviceId, edgeFlags, source, flags);
                for (int i = 1; i < historySize; i++) {
                    mev.addBatch(now + histTimes[i], histCoords[i], metaState);
                }
                if (historySize > 0) {
                    mev.addBatch(now + originalEventTime, pcArr, metaState);
                }

                events.add(mev);

                // This closes the event's own array. Any extra trailing element in an event fails
                // here with InvalidMotionEventJSON.
                readEndArray(jsonParser);
            }

            return events.toArray(new MotionEvent[events.size()]);
        } catch (final IOException e) {
            // Only IOException is wrapped here. TouchTestDriverException thrown by the read
            // helpers propagates unchanged with the same key.
            throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON", e, new Object[0]);
        }
    }

    /**
     * Generates a set of motions events for drawing a series of points.
     * 
     * @param actionDownPoint   the point to start on
     * @param pointerDownPoint  the point to have the second pointer start on
     * @param actionMovePoints  a varargs parameter of points to add to the drawing
     * @return a list of MotionEvents that can be played back on a View.
     */
    public static MotionEvent[] generatePoints(final Point actionDownPoint, final Point pointerDownPoint,
            final Point... actionMovePoints) {
        final List<MotionEvent> events = new ArrayList<MotionEvent>();
        final long downTime = SystemClock.uptimeMillis();
        long eventTime = downTime;

        PointerCoords pc;

        // Initial touch event, single point
        pc = new PointerCoords();
        pc.pressure = 1.0f;
        pc.size = 1.0f;
        pc.x = actionDownPoint.x;
        pc.y = actionDownPoint.y;
        // Argument order after the coordinates is metaState, xPrecision, yPrecision, deviceId,
        // edgeFlags, source, flags, the same order parse uses. All generators pass the same
        // values.
        events.add(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 1,
                new int[] { 0 }, new PointerCoords[] { pc }, 0, 1, 1,
                4, 0, 4098, 0));

        // Second pointer touch event, two points
        eventTime += 50;
        final PointerCoords pc1 = new PointerCoords();
        pc1.pressure = 1.0f;
        pc1.size = 1.0f;
        pc1.x = pointerDownPoint.x;
        pc1.y = pointerDownPoint.y;
        // The action combines ACTION_POINTER_DOWN with pointer index 1 in the index bits: 5 + (1
        // << 8) = 261.
        events.add(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_POINTER_DOWN + (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2,
                new int[] { 0, 1 }, new PointerCoords[] { pc, pc1 }, 0, 1, 1, 4, 0, 4098, 0));


        // Move event
        for (final Point movePoint : actionMovePoints) {
            eventTime += 50;
            pc1.x = movePoint.x;
            pc1.y = movePoint.y;
            events.add(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, 2, new int[] { 0, 1 },
                    new PointerCoords[] { pc, pc1 }, 0, 1, 1, 4, 0, 4098, 0));
        }

        // Final touch up event, two points
        eventTime += 50;
        events.add(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 2, new int[] { 0, 1 },
                new PointerCoords[] { pc, pc1 }, 0, 1, 1, 4, 0, 4098, 0));

        return events.toArray(new MotionEvent[events.size()]);
    }

    /**
     * Generates a set of points for scrolling/swiping along the x axis.
     * 
     * @param startingX     the x axis offset of the first point.
     * @param startingY     the y axis offset of all points.
     * @param endingX       the x axis offset of the last point.
     * @param endingY       not used.
     * @param numberEvents  not used.
     * @param eventInterval the interval in milliseconds between each point
     * 
     * @return a list of MotionEvents that can be played back on a View.
     */
    public static MotionEvent[] generateSwipe(final float startingX, final float startingY, final float endingX,
            final float endingY, final int numberEvents, final long eventInterval) {
        final List<MotionEvent> events = new ArrayList<MotionEvent>();
        final long downTime = SystemClock.uptimeMillis();
        long eventTime = downTime;

        PointerCoords pc;

        // Initial touch event, single point
        pc = new PointerCoords();
        pc.pressure = 1.0f;
        pc.size = 1.0f;
        pc.x = startingX;
        pc.y = startingY;
        events.add(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 1,
                new int[] { 0 }, new PointerCoords[] { pc }, 0, 1, 1,
                4, 0, 4098, 0));

        eventTime += eventInterval;

        // Move event along x axis
        pc.x = (startingX + endingX) / 2;
        events.add(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, 1, new int[] { 0 },
                new PointerCoords[] { pc }, 0, 1, 1, 4, 0, 4098, 0));
        eventTime += eventInterval;

        // Final touch up event, single point
        pc.x = endingX;
        events.add(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 1, new int[] { 0 },
                new PointerCoords[] { pc }, 0, 1, 1, 4, 0, 4098, 0));

        return events.toArray(new MotionEvent[events.size()]);
    }

    /**
     * Generates a set of points for tap event at the specified offset.
     *
     * @param xOffset    the x axis offset of the tap.
     * @param yOffset    the y axis offset of the tap.
     *
     * @return a list of MotionEvents that can be played back on a View.
     */
    public static MotionEvent[] generateTap(final float xOffset, final float yOffset) {
        final List<MotionEvent> events = new ArrayList<MotionEvent>();
        final long downTime = SystemClock.uptimeMillis();

        PointerCoords pc;

        // Initial touch event, single point
        pc = new PointerCoords();
        pc.pressure = 1.0f;
        pc.size = 1.0f;
        pc.x = xOffset;
        pc.y = yOffset;
        // All three events carry the same time and the same coordinates. Each step gets its own
        // PointerCoords instance.
        events.add(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 1,
                new int[] { 0 }, new PointerCoords[] { pc }, 0, 1, 1,
                4, 0, 4098, 0));

        // Intermediate touch move event
        pc = new PointerCoords();
        pc.pressure = 1.0f;
        pc.size = 1.0f;
        pc.x = xOffset;
        pc.y = yOffset;
        events.add(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_MOVE, 1,
                new int[] { 0 }, new PointerCoords[] { pc }, 0, 1, 1,
                4, 0, 4098, 0));

        // Final touch up event
        pc = new PointerCoords();
        pc.pressure = 1.0f;
        pc.size = 1.0f;
        pc.x = xOffset;
        pc.y = yOffset;
        events.add(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_UP, 1,
                new int[] { 0 }, new PointerCoords[] { pc }, 0, 1, 1,
                4, 0, 4098, 0));

        return events.toArray(new MotionEvent[events.size()]);
    }

    /**
     * Generates a set of points for panning by a distance, starting at an initial offset.
     * 
     * @param currentXOffset    the x axis offset of the first point.
     * @param currentYOffset    the y axis offset of the first point.
     * @param xDistance         the distance to move along the x axis.
     * @param yDistance         the distance to move along the y axis.
     * @param numberSteps       the number of intermediate steps between the initial and final panning.
     * @param moveDelay         the time in milliseconds between each step.
     * @return a list of MotionEvents that can be played back on a View.
     */
    public static MotionEvent[] generatePan(final float currentXOffset, final float currentYOffset,
            final float xDistance, final float yDistance, final int numberSteps, final long moveDelay) {
        final List<MotionEvent> events = new ArrayList<MotionEvent>();
        final long downTime = SystemClock.uptimeMillis();

        PointerCoords pc;
        float newXOffset = 0.0f;
        float newYOffset = 0.0f;

        // Initial touch event, single point
        pc = new PointerCoords();
        pc.pressure = 1.0f;
        pc.size = 1.0f;
        pc.x = currentXOffset;
        pc.y = currentYOffset;

        events.add(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN,
                1, new int[]{0}, new PointerCoords[]{ pc }, 0, 1, 1,
                4, 0, 4098, 0));

        final float finalXOffset = currentXOffset + xDistance;
        final float finalYOffset = currentYOffset + yDistance;

        // Calculate steps for moving
        float xSteps = (finalXOffset - currentXOffset) / numberSteps;
        float ySteps = (finalYOffset - currentYOffset) / numberSteps;

        TTLog.log("Panning from: (" + currentXOffset + ", " + currentYOffset + ")"
                + " to: (" + finalXOffset + ", " + finalYOffset + ")");

        for(int moveCount = 1; moveCount <= numberSteps; ++moveCount) {
            // The k-th move is stamped k * moveDelay after the down time.
            long eventTime = downTime + (moveCount * moveDelay);
            newXOffset = currentXOffset + (moveCount * xSteps);
            newYOffset = currentYOffset + (moveCount * ySteps);

            pc.x = newXOffset;
            pc.y = newYOffset;

            events.add(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, 1, new int[]{0},
                    new PointerCoords[]{ pc }, 0, 1, 1,
                    4, 0, 4098, 0));
        }

        // Touch up event
        pc.x = finalXOffset;
        pc.y = finalYOffset;
        events.add(MotionEvent.obtain(downTime, downTime + ((numberSteps + 1) * moveDelay), MotionEvent.ACTION_UP,
                1, new int[]{ 0 }, new PointerCoords[]{ pc }, 0, 1, 1,
                4, 0, 4098, 0));

        return events.toArray(new MotionEvent[events.size()]);
    }

    /**
     * Generates a set of MotionEvent's for pinching to a size.
     *
     * @param currentXOffset    the starting x axis offset of the first point.
     * @param currentYOffset    the starting y axis offset of the first point.
     * @param currentX2Offset   the starting x axis offset of the second point.
     * @param currentY2Offset   the starting y axis offset of the second point.
     * @param finalScaleFactor  the final scale factor that should be achieved.
     * @param numberEvents      the number of intermediate steps between the initial and final pinch.
     * @param moveDelay         the time in milliseconds between each step.
     * @return a list of MotionEvents that can be played back on a View.
     */
    public static MotionEvent[] generatePinch(final float currentXOffset, final float currentYOffset,
            final float currentX2Offset, final float currentY2Offset, final float finalScaleFactor,
            final int numberEvents, final long moveDelay) {

        final List<MotionEvent> events = new ArrayList<MotionEvent>();
        final long downTime = SystemClock.uptimeMillis();

        // Width and height of the box spanned by the two pointers. Either can be negative when the
        // second point lies left of or above the first.
        final float currentWidth = currentX2Offset - currentXOffset;
        final float currentHeight = currentY2Offset - currentYOffset;

        final float finalWidth = currentWidth * finalScaleFactor;
        final float finalHeight = currentHeight * finalScaleFactor;

        final float widthChange = finalWidth - currentWidth;
        final float heightChange = finalHeight - currentHeight;

        // Each pointer moves by half the size change in opposite directions, which keeps the
        // midpoint fixed. For example, (100,100) and (200,300) at scale 2 go to (50,0) and
        // (250,400), and both pairs share the midpoint (150,200). A scale below 1 moves the
        // pointers inward.
        final float finalXOffset = currentXOffset - (widthChange / 2);
        final float finalYOffset = currentYOffset - (heightChange / 2);
        final float final2XOffset = currentX2Offset + (widthChange / 2);
        final float final2YOffset = currentY2Offset + (heightChange / 2);

        PointerCoords pc;
        PointerCoords pc2;

        // Initial touch events, 2 points
        pc = new PointerCoords();
        pc.pressure = 1.0f;
        pc.size = 1.0f;
        pc.x = currentXOffset;
        pc.y = currentYOffset;

        events.add(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN,
                1, new int[] { 0 }, new PointerCoords[] { pc }, 0, 1, 1,
                4, 0, 4098, 0));

        pc2 = new PointerCoords();
        pc2.pressure = 1.0f;
        pc2.size = 1.0f;
        pc2.x = currentX2Offset;
        pc2.y = currentY2Offset;

        // The second pointer goes down at the same time as the first, using pointer index 1 in the
        // action's index bits.
        events.add(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_POINTER_DOWN + (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, new int[] { 0, 1 }, new PointerCoords[] { pc, pc2 }, 0, 1, 1,
                4, 0, 4098, 0));

        TTLog.log("Pinching from: " +
                "(" + currentXOffset + ", " + currentYOffset + "), (" + currentX2Offset + ", " + currentY2Offset + ")" +
                " to: (" + finalXOffset + ", " + finalYOffset + "), (" + final2XOffset + ", " + final2YOffset + ")");

        // Calculate steps for moving
        float x1Steps = (finalXOffset - currentXOffset) / numberEvents;
        float x2Steps = (final2XOffset - currentX2Offset) / numberEvents;
        float y1Steps = (finalYOffset - currentYOffset) / numberEvents;
        float y2Steps = (final2YOffset - currentY2Offset) / numberEvents;

        float newXOffset = 0.0f;
        float newYOffset = 0.0f;
        float newX2Offset = 0.0f;
        float newY2Offset = 0.0f;

        // The same two PointerCoords objects are updated on each pass, so every move event is
        // built from the values set just before its obtain call.
        for(int moveCount = 1; moveCount <= numberEvents; ++moveCount) {
            long eventTime = downTime + (moveCount * moveDelay);
            newXOffset = currentXOffset + (moveCount * x1Steps);
            newYOffset = currentYOffset + (moveCount * y1Steps);
            newX2Offset = currentX2Offset + (moveCount * x2Steps);
            newY2Offset = currentY2Offset + (moveCount * y2Steps);

            pc.x = newXOffset;
            pc.y = newYOffset;
            pc2.x = newX2Offset;
            pc2.y = newY2Offset;

            events.add(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, 2, new int[]{0, 1},
                    new PointerCoords[]{ pc, pc2 }, 0, 1, 1,
                    4, 0, 4098, 0));
        }

        // Touch up event, two points
        pc.x = finalXOffset;
        pc.y = finalYOffset;

        pc2.x = final2XOffset;
        pc2.y = final2YOffset;

        final long upTime = downTime + ((numberEvents + 1) * moveDelay);
        events.add(MotionEvent.obtain(downTime, upTime, MotionEvent.ACTION_POINTER_UP + (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, new int[] { 0, 1 }, new PointerCoords[] { pc, pc2 }, 0, 1, 1,
                4, 0, 4098, 0));

        events.add(MotionEvent.obtain(downTime, upTime, MotionEvent.ACTION_UP,
                1, new int[] { 0 }, new PointerCoords[] { pc }, 0, 1, 1,
                4, 0, 4098, 0));

        return events.toArray(new MotionEvent[events.size()]);
    }

    /**
     * Each read helper advances exactly one token and throws InvalidMotionEventJSON when the token
     * has the wrong type.
     */
    private static void readStartArray(final JsonParser p) throws IOException {
        if (p.nextToken() != JsonToken.START_ARRAY) {
            throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON");
        }
    }

    private static void readEndArray(final JsonParser p) throws IOException {
        if (p.nextToken() != JsonToken.END_ARRAY) {
            throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON");
        }
    }

    private static int readInt(final JsonParser p) throws IOException {
        if (p.nextToken() != JsonToken.VALUE_NUMBER_INT) {
            throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON");
        }

        return p.getIntValue();
    }

    /**
     * downTime and time offsets are read as long so that values beyond the int range are kept.
     */
    private static long readLong(final JsonParser p) throws IOException {
        if (p.nextToken() != JsonToken.VALUE_NUMBER_INT) {
            throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON");
        }

        return p.getLongValue();
    }

    private static float readFloat(final JsonParser p) throws IOException {
        if (p.nextToken() != JsonToken.VALUE_NUMBER_FLOAT) {
            throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON");
        }

        return p.getFloatValue();
    }
}
