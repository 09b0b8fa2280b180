package com.lanbeto.platform.management;

/**
 * Receives all output of an embedded deploy tool, handed in by its caller through
 * AdminClient(IMessageNotifier).
 */
public interface IMessageNotifier
{
    /**
     * The kinds of output.
     */
    enum MessageType
    {
        /** The deploy tool's own output */
        DTM_OUTPUT,
        /** A line of the fragment's standard output */
        FRAGMENT_STDOUT,
        /** A line of the fragment's standard error */
        FRAGMENT_STDERR
    }

    /**
     * Deliver one message.
     *
     * @param type    The kind of output
     * @param message The text
     */
    void message(MessageType type, String message);
}
