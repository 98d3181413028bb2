package com.ixvonex.ipWhiteListBukkit.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats plugin log file entries, one line per record: time, level and message, followed by the
 * stack trace when the record carries a throwable.
 */
public class FileFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        StringBuilder builder = new StringBuilder();
        // A new SimpleDateFormat per record, since one instance is not safe to share between
        // threads; the time is in the default time zone.
        builder.append('[').append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(record.getMillis()))).append("] [")
                .append(record.getLevel().getName()).append("] ").append(formatMessage(record)).append(System.lineSeparator());
        if (record.getThrown() != null) {
            StringWriter stackTrace = new StringWriter();
            // printStackTrace ends each line with a line separator, so the next record still
            // starts on a new line.
            record.getThrown().printStackTrace(new PrintWriter(stackTrace));
            builder.append(stackTrace);
        }
        return builder.toString();
    }
}
