package com.lanbeto.platform.management.protocol;

/**
 *  A reply message to a request.
 * <p>
 *  <B>Thread Safety</B>
 * <p>
 *  An object of class [[Message]] is not designed to be thread safe.  Clients should
 *  synchronize access to instances of messages.
 */

public class Message {
    public enum Status {
        OK, WARNING, ERROR
    }

    /** Status code for the command */
    public Status status;

    /** Message text */
    public String message;

    /** Message code */
    public int code;

    @Override
    public String toString() {
        // Fields are concatenated without quoting, so a null message prints as null and looks the
        // same as that literal text.
        return "Message{" +
                "status = " + status +
                ", message = " + message +
                ", code = " + code +
                '}';
    }
}
