package com.lanbeto.platform.management.protocol;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;

/**
 * A class to implement a request to be sent to the platform for execution.
 * <p>
 * <b>Thread Safety</b>
 * <p>
 * An object of class [[Request]] is not thread-safe. It is designed to be
 * used repetitively in a single thread. In the complex case, each thread can
 * synchronize use of a [[Request]] shared with other threads.
 */
public class Request extends Protocol {
    /**
     * Create a request.
     *
     * @param target      the name of the target management class.
     * @param command     the command.
     * @param messageType the type of the message
     */
    public Request(String target, String command, MessageType messageType) {
        super(messageType);
        m_buffer.reset();
        m_target = target;
        m_command = command;
    }

    /**
     * Print the request
     *
     * @return The printed request
     */
    @Override
    public String toString() {
        return "Request(" + m_buffer.size() + ")\n" +
                "{\n" +
                "\tmessageType = " + getMessageType() +
                "\n\tversion = " + "2" +
                "\n\tcommand = " + m_command +
                "\n\ttarget = " + m_target +
                "\n\tglobalParameters = " + printParameters(m_globalParameters) +
                "\n\tcommandParameters = " + printParameters(m_commandParameters) +
                "\n\tresourceData = " + printParameters(m_resourceData) +
                "\n}";
    }

    /**
     * @return the command
     */
    public String getCommand() {
        return m_command;
    }

    /**
     * Encode the request.
     */
    public void encode() {
        // encode() appends to m_buffer, and only reset() empties it, so a request must be reset
        // before it is encoded again.
        assert !m_encoded : this.toString();
        switch (getMessageType()) {
            case GetTargetList:
                encodeGetTargetList();
                break;
            case Help:
                encodeHelp();
                break;
            case Execute:
                encodeExecute();
                break;
            case Poll:
                encodePoll();
                break;
            default:
                assert false : this;
        }
        m_encoded = true;
    }

    /**
     * Get the encoded request.
     *
     * @return the encoded request
     */
    public byte[] getEncodedRequest() {
        assert (m_encoded) : this;
        assert m_buffer.size() == m_buffer.toByteArray().length;
        return m_buffer.toByteArray();

    }

    /**
     * Add a command parameter.  For text parameters.
     *
     * @param name  the parameter name
     * @param value the parameter value
     */
    public void addCommandParameter(String name, String value) {
        assert (m_commandParameters != null);
        assert (!m_commandParameters.containsKey(name)) : name;
        // Text is converted with the platform default charset. The wrapped array is later sent
        // whole.
        ByteBuffer bytes = ByteBuffer.wrap(value.getBytes());
        m_commandParameters.put(name, bytes);
    }

    /**
     * Add a command parameter.
     * For binary parameters.
     *
     * @param name  the parameter name
     * @param value the parameter value
     */
    public void addCommandParameter(String name,
                                    ByteBuffer value) {
        assert (m_commandParameters != null);
        assert (!m_commandParameters.containsKey(name)) : name;
        m_commandParameters.put(name, value);
    }

    /**
     * Add a global parameter.  For text parameters.
     *
     * @param name  the parameter name
     * @param value the parameter value
     */
    public void addGlobalParameter(String name, String value) {
        assert (m_globalParameters != null);
        assert (!m_globalParameters.containsKey(name)) : name;
        ByteBuffer bytes = ByteBuffer.wrap(value.getBytes());
        m_globalParameters.put(name, bytes);
    }

    /**
     * @return the set of command parameters
     */
    public HashMap<String, ByteBuffer> getCommandParameters() {
        assert (m_commandParameters != null);
        // Only the map is copied. The ByteBuffer values are still shared with this request.
        return new HashMap<String, ByteBuffer>(m_commandParameters);
    }

    /**
     * Reset the request so that it can be reused.
     */
    public void reset() {
        assert (m_commandParameters != null);
        assert (m_globalParameters != null);
        assert (m_resourceData != null);
        assert (m_buffer != null);
        m_commandParameters.clear();
        m_globalParameters.clear();
        m_resourceData.clear();
        m_encoded = false;
        m_buffer.reset();
    }

    /**
     * Replace the global parameters with those of another request.
     *
     * @param req the request to copy global parameters from.
     */
    public void setGlobalParameters(Request req) {
        assert (m_globalParameters != null);
        m_globalParameters.clear();
        // The ByteBuffer values are shared with req, not duplicated.
        m_globalParameters.putAll(req.m_globalParameters);
    }

    private void setLength(long length) {
        byte[] bytes;
        bytes = encodeLength(length);
        m_buffer.write(bytes, 0, bytes.length);
    }

    private void setString(String value) {
        // The prefix is the byte count, which exceeds the char count for non-ASCII chars.
        byte[] bytes = value.getBytes();
        setLength(bytes.length);
        m_buffer.write(bytes, 0, bytes.length);
    }

    private void setString(ByteBuffer value) {
        // The whole backing array is sent, whatever the buffer's position and limit are. Callers
        // must pass an array-backed buffer that holds exactly the bytes to send.
        byte[] bytes = value.array();
        setLength(bytes.length);
        m_buffer.write(bytes, 0, bytes.length);
    }

    /**
     * The header is the literal prefix and then one name-value pair, version=2, in the same
     * count-then-pairs form that setNameValuePairs writes.
     */
    private void setHeader() {
        byte[] ba = _REQUEST_HEADER.getBytes();
        m_buffer.write(ba, 0, ba.length);
        setLength(1);
        setString("version");
        setString("2");
    }

    private void setNameValuePairs(HashMap<String, ByteBuffer> pairs) {
        assert (pairs != null);
        // The count is always written first, so an empty map still produces a zero count. Pairs
        // follow HashMap iteration order, which is unspecified.
        setLength(pairs.size());
        if (pairs.isEmpty()) {
            return;
        }
        for (HashMap.Entry<String, ByteBuffer> e : pairs.entrySet()) {
            setString(e.getKey());
            setString(e.getValue());
        }
    }

    private void encodeGetTargetList() {
        setHeader();
        // After the header comes one byte that selects the message kind; the decoding switch in
        // encode() maps each kind to its byte.
        m_buffer.write(0);
        setNameValuePairs(m_globalParameters);
    }

    private void encodeHelp() {
        setHeader();
        m_buffer.write(1);
        setString(m_target);
        setNameValuePairs(m_globalParameters);
    }

    private void encodeExecute() {
        setHeader();
        m_buffer.write(2);
        setString(m_target);
        setString(m_command);
        setNameValuePairs(m_globalParameters);
        setNameValuePairs(m_commandParameters);
        setNameValuePairs(m_resourceData);
    }

    private void encodePoll() {
        setHeader();
        m_buffer.write(9);
        setNameValuePairs(m_globalParameters);
        // In a poll, the command comes after the global parameters. In an execute, the target and
        // command come before them.
        setString(m_command);
    }

    private String printParameters(HashMap<String, ByteBuffer> parameters) {

        // Instantiate an ASCII charset encoder
        Charset asciiCharset = Charset.forName("US-ASCII");
        CharsetEncoder asciiEncoder = asciiCharset.newEncoder();

        if (parameters.isEmpty()) {
            return "[ ]";
        }
        StringBuilder values = new StringBuilder();
        for (HashMap.Entry<String, ByteBuffer> e : parameters.entrySet()) {
            // Values decoded with the default charset that cannot be encoded as ASCII, including
            // non-ASCII text, print as <BINARY>.
            String value = new String(e.getValue().array());
            if (!asciiEncoder.canEncode(value)) {
                value = "<BINARY>";
            }
            values.append("[");
            values.append(e.getKey());
            values.append("=");
            values.append(value);
            values.append("]");
        }
        return values.toString();
    }

    /**
     * Set by encode() and cleared by reset(). getEncodedRequest() asserts that it is set.
     */
    private boolean m_encoded = false;
    private final String m_target;
    private final String m_command;
    private final HashMap<String, ByteBuffer> m_commandParameters = new HashMap<String, ByteBuffer>();
    private final HashMap<String, ByteBuffer> m_globalParameters = new HashMap<String, ByteBuffer>();
    private final HashMap<String, ByteBuffer> m_resourceData = new HashMap<String, ByteBuffer>();
    private final ByteArrayOutputStream m_buffer = new ByteArrayOutputStream(_DEFAULT_BUFFER_SIZE);

    private final static String _REQUEST_HEADER = "switchadmin:";
    private final static int _DEFAULT_BUFFER_SIZE = 512;
}
