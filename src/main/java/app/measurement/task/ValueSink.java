package app.measurement.task;

import values.ParsedValue;

/**
 * Receives the value that a kind 0 DispatchTask parsed from its builder.
 */
public interface ValueSink {
    void accept(ParsedValue value, boolean flag);
}
