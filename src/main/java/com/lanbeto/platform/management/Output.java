package com.lanbeto.platform.management;

import com.tibco.ep.dtm.logging.DeployLogEvent;
import com.tibco.ep.dtm.logging.LoggingCategories;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 * Output class is responsible for routing all output
 * within the Deployer, either to a notifier or to the console.
 *
 *
 */
public
class Output {

    /*
     * Interface for reporting messages to an external
     * observer.
     *
     */
    private IMessageNotifier m_notifier;

    /*
     * Available debug levels.
     */

    enum DebugLevel{
        NONE    ("none"),
        ENABLE  ("enable"),
        VERBOSE ("verbose");

        DebugLevel(String level) {
            m_level = level;
        }

        @Override
        public String toString() {
            return m_level;
        }

        private final String m_level;
    }

    /**
     * Debug and trace output stay off until setDebugLevel is called.
     */
    private DebugLevel m_debug = DebugLevel.NONE;

    Output() {
    }

    Output(IMessageNotifier notifier) {
        m_notifier = notifier;
    }

    /**
     * General purpose validation/status output.
     *
     * @param message The message to print.
     */
    public
    void print(String message) {
        // With a notifier, every line goes to it as DTM_OUTPUT; the console is used only when no
        // notifier was given.
        if (m_notifier != null) {
            m_notifier.message(IMessageNotifier.MessageType.DTM_OUTPUT, message);
        } else {
            System.out.println(message);
        }
    }

    /**
     * Output application messages.
     *
     * @param msgType is used to determine what to do with the message.
     * @param message
     */
    void applicationPrint(IMessageNotifier.MessageType msgType, String message) {
        if (m_notifier != null) {
            m_notifier.message(msgType, message);
        } else {
            // Only console output is sanitized; a notifier receives the message unchanged.
            String sanitizedMessage = sanitizeStdoutAndStderr(msgType, message);
            // The output keeps its own final line end; println adds one.
            if (sanitizedMessage.endsWith("\n")) {
                sanitizedMessage = sanitizedMessage.substring(0, sanitizedMessage.length() - 1);
            }
            if (msgType == IMessageNotifier.MessageType.FRAGMENT_STDERR) {
                System.err.println(sanitizedMessage);
            } else {
                System.out.println(sanitizedMessage);
            }
        }
    }

    /**
     * Displays Info messages to the user.
     *
     * @param msg
     */
    void infoPrint(String msg) {
        print("INFO: " + msg);
    }

    /**
     * Displays Warning messages to the user
     *
     * @param msg
     */
    void warningPrint(String msg) {
        print("WARNING: " + msg);
    }


    /**
     * Displays debug messages when debug or verbose output is enabled.
     * @param msg The debug message.
     */
    void debugPrint(String msg) {
        // Printed at ENABLE and at VERBOSE; verbosePrint needs VERBOSE.
        if (m_debug != DebugLevel.NONE) {
            print("DEBUG(" + ThreadId.getId() + ")(" + getTimeStamp() + "): " + msg);
        }
    }

    /**
     * Displays debug messages when verbose output is enabled.
     *
     * @param message
     */
    void verbosePrint(String message) {
        if (m_debug == DebugLevel.VERBOSE) {
            print("TRACE(" + ThreadId.getId() + ")(" + getTimeStamp() + "): " + message);
        }
    }

    /**
     * Displays a fatal message to the user and exits.
     *
     */
    public
    void die(String message) {
        // die ends the process through Utils.exitFail, while fail throws a FatalError that a
        // caller may catch.
        print("FATAL(" + ThreadId.getId() + "): " + message);

        Utils.exitFail();
    }

    /**
     * Throws a FatalError.
     *
     */
    public
    void fail(String message) {
        print("FATAL(" + ThreadId.getId() + "): " + message);
        throw new FatalError(message);
    }

    /**
     * Throws a FatalError with an exception.
     */
    void fail(String message, Exception ex) {
        print("FATAL(" + ThreadId.getId() + "): " + message + " : " + ex.getMessage());
        throw new FatalError(message, ex);
    }

    void fail(String message, int exitCode) {
        print("FATAL(" + ThreadId.getId() + "): " + message);
        throw new FatalError(message, exitCode);
    }

    /**
     * Displays a usage message to the user and exits.
     *
     * @param msg
     */
    void dieUsage(String msg) {
        print("Usage error: " + msg);
        print("See java -jar deploy.jar help");

        Utils.exitFail();
    }

    /*
     * Returns the current time as minutes:seconds:milliseconds.
     *
     * @return
     */
    private static String getTimeStamp() {
        Date now = new Date();
        // Minutes, seconds and milliseconds padded to four digits, e.g. "07:42:0123"; hours are
        // left out. A new formatter per call keeps SimpleDateFormat, which is not thread-safe, out
        // of shared use.
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss:SSSS");
        return sdf.format(now);
    }

    void setDebugLevel(DebugLevel debugLevel) {
        m_debug = debugLevel;
    }

    boolean isVerboseEnabled() {
        return m_debug == DebugLevel.VERBOSE;
    }

    /**
     * @param messageType
     * @param message
     * @return The stdout or stderr message with the prefix removed if the
     * underlying message was logged with a logger named SystemErr or SystemOut.
     */
    String sanitizeStdoutAndStderr(
            IMessageNotifier.MessageType messageType,
            String message) {
        assert message != null;
        StringBuilder sb = new StringBuilder();

        // split drops trailing empty strings, so "a\nb\n\n" yields two lines and comes back as
        // "a\nb\n".
        String [] lines = message.split("\n");
        final String systemOutCategory = LoggingCategories.DTM.SystemOut.toString();
        final String systemErrCategory = LoggingCategories.DTM.SystemErr.toString();

        for (String l : lines) {
            String toPrint = l;
            // Drop the logger details if the message was logged with
            // SystemErr or SystemOut as the logger.
            try {
                final String [] messagePieces = getMessageText(messageType, l);
                final DeployLogEvent event = new DeployLogEvent(messagePieces[1]);
                if (event.getLoggerName().equals(systemOutCategory) ||
                        event.getLoggerName().equals(systemErrCategory)) {
                    // Keeps the bracketed prefix and replaces the logger details with the bare
                    // event message.
                    toPrint = messagePieces[0] + ' ' + event.getMessage();
                }
            } catch (IllegalArgumentException e) {
                // if the message can't be parsed just print it as is
            }
            sb.append(toPrint);
            sb.append('\n');
        }

        // A '\n' was appended to every line above; remove the last one when the input had no final
        // newline, so "a\nb" stays "a\nb".
        if (message.length() > 0 && message.charAt(message.length() - 1) != '\n') {
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * @param messageType
     * @param message
     * @return The two pieces of the message split on the first ] and in the
     * order of prefix, message.
     */
    private String [] getMessageText(IMessageNotifier.MessageType messageType, String message) {
        // A message looks like
        // [deploy 10785:11001:WARNING] [pepper.publisher.internal.broker.dynamicconfiguration] [06/06/2012 09:27:21 AM EDT] [acconf.reconfigure.interest.start] Start Interest reconfiguration.
        assert message != null;
        if (messageType == IMessageNotifier.MessageType.DTM_OUTPUT) {
            // Deployer output carries no prefix.
            return new String[] {"", message};
        }

        // Limit 2 splits only at the first ']', and later brackets stay in the text: "[a] [b] c"
        // gives "[a]" (the ']' is restored below) and "[b] c".
        final String [] parts = message.split("]", 2);

        // A line without a prefix, as with prefix=false, is printed as it is by the caller.
        if (parts.length != 2) {
            throw new IllegalArgumentException(message);
        }
        assert parts[1] != null : message;
        return new String[] {parts[0].trim() + ']', parts[1].trim()};
    }
}
