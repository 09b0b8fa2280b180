/*
 * Splits one fragment log line, taken after its prefix, into the logger name and the message text,
 * and rejects any line that does not fit the bracketed layout.
 */
package com.tibco.ep.dtm.logging;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A log line of a fragment, after its prefix:
 * <pre>[logger name] [date] [message id] message text</pre>
 */
public class DeployLogEvent {
    /**
     * @param line the line after its prefix
     * @throws IllegalArgumentException if the line is not a log line
     */
    public DeployLogEvent(String line) {
        Matcher matcher = _LOG_LINE.matcher(line);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a log line: " + line);
        }
        m_loggerName = matcher.group(1);
        m_message = matcher.group(2);
    }

    public String getLoggerName() {
        return m_loggerName;
    }

    public String getMessage() {
        return m_message;
    }

    private final String m_loggerName;
    private final String m_message;

    /**
     * The line has three bracketed fields and then text. Group 1 is the first field, which must
     * not be empty; the other two fields may be empty and are skipped. One space is dropped before
     * group 2, and DOTALL lets the message span several lines, so "[Deploy] [d] [x] hi" gives
     * Deploy and hi.
     */
    private static final Pattern _LOG_LINE =
            Pattern.compile("\\[([^\\]]+)\\] \\[[^\\]]*\\] \\[[^\\]]*\\] ?(.*)", Pattern.DOTALL);
}
