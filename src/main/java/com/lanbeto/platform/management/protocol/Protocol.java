/*
 * A shared base for platform messages that records a MessageType and provides the fixed 8-byte
 * big-endian length codec used by requests and responses.
 */
package com.lanbeto.platform.management.protocol;

/**
 * Base of the messages exchanged with the platform. It holds the message type and the
 * length encoding shared by the framing and the message layouts: a length is 8 bytes,
 * most significant byte first.
 */
public class Protocol {
    /**
     * The kinds of message. Request writes the kind as one byte after the header.
     */
    public enum MessageType {
        GetTargetList, Help, Execute, Poll
    }

    /**
     * Thrown when a message from the platform cannot be decoded.
     */
    public static class DataError extends Exception {
        private static final long serialVersionUID = 1L;

        public DataError(String message) {
            super(message);
        }
    }

    /**
     * Create a message of a type.
     *
     * @param messageType the type of the message
     */
    public Protocol(MessageType messageType) {
        m_messageType = messageType;
    }

    /**
     * @return the type of the message
     */
    public MessageType getMessageType() {
        return m_messageType;
    }

    /**
     * Encode a length.
     *
     * @param length the length
     * @return the 8 bytes of the length
     */
    public static byte[] encodeLength(long length) {
        byte[] bytes = new byte[_LENGTH_SIZE];
        // Fills from the last byte upward, taking the low 8 bits each time, so 258 encodes as 00
        // 00 00 00 00 00 01 02. The unsigned shift makes a negative value encode as its
        // two's-complement bytes.
        for (int i = _LENGTH_SIZE - 1; i >= 0; i--) {
            bytes[i] = (byte) length;
            length >>>= 8;
        }
        return bytes;
    }

    /**
     * Decode a length.
     *
     * @param bytes the 8 bytes of the length
     * @return the length
     */
    public static long decodeLength(byte[] bytes) {
        long length = 0;
        for (int i = 0; i < _LENGTH_SIZE; i++) {
            // Masking with 0xff stops sign extension of bytes above 127. The array needs at least
            // 8 bytes and only the first 8 are read; decoding the bytes of 258 gives 258 again.
            length = (length << 8) | (bytes[i] & 0xff);
        }
        return length;
    }

    private final MessageType m_messageType;

    static final int _LENGTH_SIZE = 8;
}
