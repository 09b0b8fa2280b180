/*
 * Decodes a platform reply from raw bytes into status, completion flag, command identifier and
 * message, and exposes them with a check and a result lookup. The caller decodes first, then calls
 * validate, which reports through Output when decoding never succeeded or a field is out of range.
 * Only then does it read the status or parse a named value from the message.
 */
package com.lanbeto.platform.management.protocol;

import com.lanbeto.platform.management.Output;
import com.lanbeto.platform.management.Utils;

import java.nio.ByteBuffer;
import java.nio.BufferUnderflowException;

/**
 * A response from the platform to a request.
 * <p>
 * The layout mirrors the request: the header and its name-value pairs, then the status
 * (a length), the completion flag (one byte), the command identifier and the message (each a
 * length and the bytes). Whatever follows, such as the ready element that ends every reply,
 * is not part of the response.
 * <p>
 * <b>Thread Safety</b>
 * <p>
 * An object of class [[Response]] is not thread-safe.
 */
public class Response {
    /**
     * Create an empty response.
     *
     * @param output where failures are reported
     */
    public Response(Output output) {
        m_output = output;
    }

    /**
     * Decode a response.
     *
     * @param data the bytes read from the platform
     * @throws Protocol.DataError if the bytes are not a response
     */
    public void decode(byte[] data) throws Protocol.DataError {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        try {
            // The header is compared as text built with the platform default charset.
            byte[] header = new byte[_RESPONSE_HEADER.length()];
            buffer.get(header);
            if (!_RESPONSE_HEADER.equals(new String(header))) {
                throw new Protocol.DataError("Invalid response header [" + new String(header) + "]");
            }
            // The name-value pairs are read only to move past them; their values are discarded.
            long count = getLength(buffer);
            for (long i = 0; i < count; i++) {
                getString(buffer);
                getString(buffer);
            }
            // The cast keeps the low 32 bits of the 8-byte length, so 0x80000000 becomes a
            // negative status, which validate rejects.
            m_status = (int) getLength(buffer);
            m_completionFlag = buffer.get();
            m_commandIdentifier = getString(buffer);
            m_responseMessage = getString(buffer);
            // This is set only after every field was read, so a truncated or malformed reply
            // leaves m_decoded false even when earlier fields were already overwritten.
            m_decoded = true;
        } catch (BufferUnderflowException ex) {
            // Any read past the end, whether in the header, a length or the flag, surfaces here as
            // truncation.
            throw new Protocol.DataError("Truncated response of " + data.length + " bytes");
        }
    }

    /**
     * Take the status, completion flag and command identifier of another response.
     *
     * @param response the response to copy from
     */
    public void initializeFrom(Response response) {
        m_status = response.m_status;
        m_completionFlag = response.m_completionFlag;
        m_commandIdentifier = response.m_commandIdentifier;
        // The response message is not copied, so this object keeps its own.
        m_decoded = response.m_decoded;
    }

    /**
     * Report a response that was never decoded or whose fields are out of range.
     */
    public void validate() {
        // The completion flag must be 0 or 1; a flag of 2 or a negative status fails.
        if (!m_decoded || m_status < 0 || (m_completionFlag != 0 && m_completionFlag != 1)) {
            m_output.fail("Invalid response. " + this);
        }
    }

    /**
     * Get a result value from the response message.
     *
     * @param name the name of the result
     * @return the text of the first name element, or null if there is none
     */
    public String parseResultMessage(String name) {
        // The message is empty until decode or setResponseMessage sets it.
        return Utils.parseValueString(m_responseMessage, name);
    }

    public int getStatus() {
        return m_status;
    }

    public int getCompletionFlag() {
        return m_completionFlag;
    }

    public String getCommandIdentifier() {
        return m_commandIdentifier;
    }

    public String getResponseMessage() {
        return m_responseMessage;
    }

    public void setResponseMessage(String message) {
        m_responseMessage = message;
    }

    @Override
    public String toString() {
        return "Response\n" +
                "{\n" +
                "\tstatus = " + m_status +
                "\n\tcompletionFlag = " + m_completionFlag +
                "\n\tcommandIdentifier = " + m_commandIdentifier +
                "\n\tmessage = " + m_responseMessage +
                "\n}";
    }

    private static long getLength(ByteBuffer buffer) {
        byte[] bytes = new byte[Protocol._LENGTH_SIZE];
        buffer.get(bytes);
        return Protocol.decodeLength(bytes);
    }

    private static String getString(ByteBuffer buffer) throws Protocol.DataError {
        long length = getLength(buffer);
        // A length with its top bit set decodes as negative. Both checks keep the int cast and the
        // allocation within the bytes actually present.
        if (length < 0 || length > buffer.remaining()) {
            throw new Protocol.DataError("Invalid string length " + length);
        }
        byte[] bytes = new byte[(int) length];
        buffer.get(bytes);
        // Decoded with the platform default charset.
        return new String(bytes);
    }

    private final Output m_output;
    private boolean m_decoded = false;
    private int m_status = 0;
    private int m_completionFlag = 0;
    private String m_commandIdentifier = "";
    private String m_responseMessage = "";

    private final static String _RESPONSE_HEADER = "switchadmin:";
}
