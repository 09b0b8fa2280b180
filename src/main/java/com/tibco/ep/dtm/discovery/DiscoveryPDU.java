/*
 * Builds and parses fixed-size discovery datagrams: a five-byte header (magic, version, command,
 * property count, properties offset) followed by a packed list of builtin and dynamic properties.
 * Outgoing PDUs come from the command constructor, after which setBuiltinProperty and
 * setDynamicProperty append entries at m_dataSize and bump the header count, and getPDU hands out
 * the buffer. Incoming PDUs are copied from a DatagramPacket or ByteBuffer into a fresh buffer and
 * decoded by parse, which fills the builtin string fields and the dynamic property map read by the
 * getters. toString renders the decoded fields rather than the raw bytes.
 */
package com.tibco.ep.dtm.discovery;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base protocol data unit (PDU). These PDUs are actually UDP packets, and
 * are always the same overall size.
 */
class DiscoveryPDU {

    /**
     * Every buffer has exactly this length; bytes past the last written property stay zero, and a
     * received packet of any other length is rejected.
     */
    static final int PDU_SIZE = 512;

    /**
     * Builtin property tags; together with PROPERTY_REQUESTED_PROPERTY_NAME and
     * PROPERTY_REQUEST_ID they run from 1 to 5.
     */
    static final byte PROPERTY_SERVICE_NAME = 1;

    static final byte PROPERTY_SERVICE_TYPE = 2;

    static final byte PROPERTY_SERVICE_ADDRESS = 3;

    /**
     * A single length byte can describe at most 255 bytes, so getBytes rejects longer encodings.
     */
    static final int MAXIMUM_PROPERTY_LENGTH = 255;

    /**
     * Request codes are 1 to 3 and response codes 4 to 6; isResponse tests only the latter three.
     */
    private static final byte CMD_DISCOVER_SERVICES_REQUEST = 1;

    private static final byte CMD_DISCOVER_PROPERTY_NAMES_REQUEST = 2;

    private static final byte CMD_GET_PROPERTY_REQUEST = 3;

    static final byte CMD_DISCOVER_SERVICES_RESPONSE = 4;

    private static final byte CMD_DISCOVER_PROPERTY_NAMES_RESPONSE = 5;

    private static final byte CMD_GET_PROPERTY_RESPONSE = 6;

    /**
     * Each property entry begins with one of these type bytes, which decides how parse reads the
     * rest of the entry.
     */
    static final byte PROPERTY_TYPE_BUILTIN = 1;

    static final byte PROPERTY_TYPE_DYNAMIC = 2;

    private static final byte PROPERTY_REQUESTED_PROPERTY_NAME = 4;

    static final byte PROPERTY_REQUEST_ID = 5;

    /**
     * Exclusive upper bound on builtin tags, checked by an assertion in parse.
     */
    private static final byte PROPERTY_MAX_BUILTIN_PROPERTY = 6;

    /**
     * Byte indexes of the header fields within the buffer.
     */
    static final byte PDU_HDR_MAGIC = 0;

    static final byte PDU_HDR_VERSION = 1;

    static final byte PDU_HDR_CMD = 2;

    static final byte PDU_HDR_NUM_PROPERTIES = 3;

    static final byte PDU_HDR_PROPERTIES_OFFSET = 4;

    /**
     * Header length, which is also where outgoing PDUs start writing properties.
     */
    static final byte PDU_HDR_MAX_LENGTH = 5;

    static final byte PDU_HDR_MAGIC_VALUE = (byte) 0xa5;

    static final byte PDU_CURRENT_VERSION = 2;

    /**
     * Only request commands can be named here, so this class's constructor can only build request
     * PDUs.
     */
    enum DiscoveryCommand {
        DISCOVER_SERVICES(CMD_DISCOVER_SERVICES_REQUEST),
        DISCOVER_PROPERTY_NAMES(CMD_DISCOVER_PROPERTY_NAMES_REQUEST),
        GET_PROPERTY(CMD_GET_PROPERTY_REQUEST);

        private final byte m_cmd;

        DiscoveryCommand(byte cmd) {
            m_cmd = cmd;
        }

        byte value() {
            return m_cmd;
        }

    }

    /**
	 * Create a new PDU for sending. Only the version and command are contained
	 * in the object.
	 * 
	 * @param command
	 *            The command being sent.
	 */
    DiscoveryPDU(DiscoveryCommand command) {
        m_buffer = new byte[PDU_SIZE];
        // Properties are appended from the end of the header; the property count byte starts at
        // zero from array initialisation.
        m_dataSize = PDU_HDR_MAX_LENGTH;
        // parse rejects any PDU without the magic value.
        m_buffer[PDU_HDR_MAGIC] = PDU_HDR_MAGIC_VALUE;
        m_buffer[PDU_HDR_VERSION] = PDU_CURRENT_VERSION; // PDU schema version
        m_buffer[PDU_HDR_CMD] = command.value();
        // Written so the receiver's parse knows where the property list begins.
        m_buffer[PDU_HDR_PROPERTIES_OFFSET] = PDU_HDR_MAX_LENGTH;
        // Builtin getters return empty strings rather than null when a property was never set.
        clearBuiltinProperties();
    }

    /**
     * Parse a received PDU. Only valid for incoming PDUs.
     * 
     * @param pdu
     *            The received datagram.
     * @throws DiscoveryException 
     */
    DiscoveryPDU(DatagramPacket pdu) throws DiscoveryException {
        m_sourceAddress = pdu.getAddress().toString();
        // Only exact-size packets are accepted; a 511 or 513 byte datagram is rejected before any
        // parsing.
        if (pdu.getLength() != PDU_SIZE) {
            throw new DiscoveryException(MessageFormat.format(
                    DiscoveryMessageBundle.PROTOCOL_ERROR, "Discarding invalid length PDU [" + pdu.getLength() + " received from " + m_sourceAddress)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        m_buffer = new byte[PDU_SIZE];
        // Cleared before parse so builtin properties absent from the packet read as empty strings.
        clearBuiltinProperties();
        // Copied into a private buffer so later reuse of the packet's array does not alter this
        // PDU.
        System.arraycopy(pdu.getData(), 0, m_buffer, 0, PDU_SIZE);
        parse();
    }

    /**
	 * Parse a received PDU. Only valid for incoming PDUs.
	 * 
	 * @param sourceAddress
	 *            The address the PDU was received from.
	 * @param pdu
	 *            The received PDU data.
	 * @throws DiscoveryException 
	 */
    DiscoveryPDU(SocketAddress sourceAddress, ByteBuffer pdu) throws DiscoveryException {
        m_sourceAddress = sourceAddress.toString();
        // The size is only asserted here, and array() requires the buffer to be backed by an
        // accessible array.
        assert pdu.remaining() == PDU_SIZE : pdu.remaining();
        m_buffer = new byte[PDU_SIZE];
        clearBuiltinProperties();
        System.arraycopy(pdu.array(), 0, m_buffer, 0, PDU_SIZE);
        parse();
    }

	/**
	 * Get the request ID.
	 * 
	 * @return Request ID
	 */
    String getRequestId() {
        return m_requestId;
    }

    String getServiceName() {
        return m_serviceName;
    }

    String getServiceType() {
        return m_serviceType;
    }

    String getServiceAddress() {
        return m_serviceAddress;
    }

    boolean isResponse() {
        byte cmd = getCmd();
        return cmd == CMD_DISCOVER_SERVICES_RESPONSE || cmd == CMD_DISCOVER_PROPERTY_NAMES_RESPONSE || cmd == CMD_GET_PROPERTY_RESPONSE;
    }

    /**
     * Get the Dynamic Property Names.
     * 
     * @return List of dynamic property names.
     */
    List<String> getDynamicPropertyNames() {
        // Don't give client our internal mutable collection
        return new ArrayList<String>(m_dynamicProperties.keySet());
    }

    /**
     * Returns null when the name was not among the parsed dynamic properties.
     */
    String getDynamicProperty(String propertyName) {
        return m_dynamicProperties.get(propertyName);
    }

    /**
	 * Get the complete PDU.
	 * @return Complete PDU.
	 */
    final byte[] getPDU() {
        // Returns the internal array itself, all PDU_SIZE bytes including trailing zero padding.
        return m_buffer;
    }

    /**
     * Set the request ID on a sent PDU.
     * @param requestId The request ID to be included with the sent PDU.
     * @throws DiscoveryException 
     */
    void setRequestID(String requestId) throws DiscoveryException {
        setBuiltinProperty(PROPERTY_REQUEST_ID, requestId);
    }

    void setRequestedPropertyName(String propertyName) throws DiscoveryException {
        setBuiltinProperty(PROPERTY_REQUESTED_PROPERTY_NAME, propertyName);
    }

    /**
	 * Add a builtin property to the PDU. Builtin properties are special
	 * (exclusive) properties that are defined by the protocol.
	 * 
	 * @param property The built-in property.
	 * @param value The property value.
	 * @throws DiscoveryException 
	 * 
	 * @see {@link #PROPERTY_SERVICE_NAME}
	 * @see {@link #PROPERTY_SERVICE_TYPE}
	 * @see {@link #PROPERTY_SERVICE_ADDRESS}
	 * @see {@link #PROPERTY_REQUESTED_PROPERTY_NAME}
	 * @see {@link #PROPERTY_REQUEST_ID}
	 */
    void setBuiltinProperty(byte property, String value) throws DiscoveryException {
        // Entry layout is type byte, tag byte, length byte, then the UTF-8 value; for example
        // "abc" written at offset 5 fills bytes 5 to 10, leaves m_dataSize at 11 and sets the
        // count to 1.
        byte[] bytes = getBytes(value);
        final int length = bytes.length;
        assert length != 0 : "0 length value for builtin property " + property; //$NON-NLS-1$
        assert length < MAXIMUM_PROPERTY_LENGTH : "value too large for builtin property: " + property + "=" + value; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // type + property-tag + length + value 
        final int propertyBookkeepingLength = 1 + 1 + 1;
        // Checked before any byte is written, so a failed call leaves the buffer unchanged; with
        // m_dataSize 500 and a 10-byte value, 500 + 10 + 3 = 513 exceeds 512 and throws.
        if (m_dataSize + length + propertyBookkeepingLength > PDU_SIZE) {
            throw new DiscoveryException("Property size overflow with value " + value);
        }
        m_buffer[m_dataSize++] = PROPERTY_TYPE_BUILTIN;
        m_buffer[m_dataSize++] = property;
        // The cast is lossless in meaning because getBytes caps the length at 255 and parse reads
        // it back as unsigned.
        m_buffer[m_dataSize++] = (byte) length;
        System.arraycopy(bytes, 0, m_buffer, m_dataSize, length);
        m_dataSize += length;
        assert m_dataSize <= PDU_SIZE : m_dataSize;
        incrementNumProperties();
    }

    /**
     * Entry layout is type byte, name length, name bytes, value length, value bytes, with no tag;
     * name "k" and value "v" take five bytes.
     */
    void setDynamicProperty(String name, String value) throws DiscoveryException {
        byte[] nameBytes = getBytes(name);
        assert nameBytes.length != 0 : "0 length value for dynamic property name " + name; //$NON-NLS-1$
        // just check for validity here
        assert nameBytes.length < MAXIMUM_PROPERTY_LENGTH : nameBytes.length;
        byte[] valueBytes = getBytes(value);
        assert valueBytes.length != 0 : "0 length value for dynamic property value " + value; //$NON-NLS-1$
        // just check for validity here
        assert valueBytes.length < MAXIMUM_PROPERTY_LENGTH : valueBytes.length;
        // type + name-len + value-len + name + value
        final int propertyBookkeepingLength = 1 + 1 + 1;
        if (m_dataSize + nameBytes.length + valueBytes.length + propertyBookkeepingLength > PDU_SIZE) {
            throw new DiscoveryException("Property size overflow with property " + name);
        }
        int length = nameBytes.length;
        m_buffer[m_dataSize++] = PROPERTY_TYPE_DYNAMIC;
        m_buffer[m_dataSize++] = (byte) length;
        System.arraycopy(nameBytes, 0, m_buffer, m_dataSize, length);
        m_dataSize += length;
        length = valueBytes.length;
        m_buffer[m_dataSize++] = (byte) length;
        System.arraycopy(valueBytes, 0, m_buffer, m_dataSize, length);
        m_dataSize += length;
        incrementNumProperties();
    }

    /**
     * Lengths are measured in encoded bytes, not characters, so 100 characters that each encode to
     * three UTF-8 bytes (300 bytes) are rejected.
     */
    private byte[] getBytes(String value) throws DiscoveryException {
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset if UTF-8 is reported as unsupported.
            bytes = value.getBytes();
        }
        if (bytes.length > MAXIMUM_PROPERTY_LENGTH) {
            throw new DiscoveryException("property name or value too large: " + value);
        }
        return bytes;
    }

    /**
	 * Use when printing the command.
	 * @return Description of the PDU.
	 */
    @Override
    public String toString() {
        return dumpPDU();
    }

    private String getRequestedPropertyName() {
        return m_requestedPropertyName;
    }

    private void clearBuiltinProperties() {
        m_serviceName = ""; //$NON-NLS-1$
        m_serviceType = ""; //$NON-NLS-1$
        m_serviceAddress = ""; //$NON-NLS-1$
        m_requestedPropertyName = ""; //$NON-NLS-1$
        m_requestId = ""; //$NON-NLS-1$
    }

    /**
     * The count lives in one header byte; the assertion only flags a wrap back to zero.
     */
    private void incrementNumProperties() {
        byte numProperties = m_buffer[PDU_HDR_NUM_PROPERTIES];
        ++numProperties;
        assert numProperties != 0;
        m_buffer[PDU_HDR_NUM_PROPERTIES] = numProperties;
    }

    private void parse() throws DiscoveryException {
        // Any buffer whose first byte is not the magic value is rejected before its properties are
        // read.
        if (getHeaderMagic() != PDU_HDR_MAGIC_VALUE) {
            throw new DiscoveryException(MessageFormat.format(
                    DiscoveryMessageBundle.PROTOCOL_ERROR, "Invalid header in discovery PDU received from " + m_sourceAddress + dumpPDURaw())); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // The offset comes from the received header, so property decoding starts wherever the
        // sender placed the list.
        int offset = getPropertiesOffset();

        int numProperties = getNumProperties();
        for (int i = 0; i < numProperties; ++i) {
            // Every read is preceded by a bounds check, so a truncated or corrupt entry throws a
            // DiscoveryException instead of indexing past the buffer.
            checkPropertyBounds(offset, 1);
            final byte propertyType = m_buffer[offset++];
            if (propertyType == PROPERTY_TYPE_BUILTIN) {
                checkPropertyBounds(offset, 2);
                final byte property = m_buffer[offset++];
                assert property < PROPERTY_MAX_BUILTIN_PROPERTY : (int) property;
                // Masked to read the length as unsigned, giving 0 to 255.
                int length = m_buffer[offset++] & 0xff;
                checkPropertyBounds(offset, length);
                String value = new String(m_buffer, offset, length, UTF8_CHARSET);
                offset += length;
                setParsedBuiltinProperty(property, value);
            }
            else {
                // Any type byte other than builtin is decoded as a dynamic entry; the check here
                // is only an assertion.
                assert propertyType == PROPERTY_TYPE_DYNAMIC : (int) propertyType;
                checkPropertyBounds(offset, 1);
                int length = m_buffer[offset++] & 0xff;
                checkPropertyBounds(offset, length);
                String name = new String(m_buffer, offset, length, UTF8_CHARSET);
                offset += length;
                checkPropertyBounds(offset, 1);
                length = m_buffer[offset++] & 0xff;
                checkPropertyBounds(offset, length);
                String value = new String(m_buffer, offset, length, UTF8_CHARSET);
                offset += length;
                setParsedDynamicProperty(name, value);
            }
        }
    }

    private void checkPropertyBounds(int offset, int length) throws DiscoveryException {
        // A header offset byte of 0x80 or more reads as negative and is rejected here; offset 510
        // with length 3 gives 513 and is rejected too.
        if (offset <= 0 || length < 0 || offset + length > m_buffer.length) {
            throw new DiscoveryException(MessageFormat.format(
                    DiscoveryMessageBundle.PROTOCOL_ERROR, "Invalid property in discovery PDU received from " + m_sourceAddress + dumpPDURaw())); //$NON-NLS-1$
        }
    }

    /**
     * A repeated tag overwrites the earlier value, and with assertions disabled any unrecognised
     * tag lands in the request ID.
     */
    private void setParsedBuiltinProperty(byte property, String value) {
        if (property == PROPERTY_SERVICE_NAME) {
            m_serviceName = value;
        } else if (property == PROPERTY_SERVICE_TYPE) {
            m_serviceType = value;
        } else if (property == PROPERTY_SERVICE_ADDRESS) {
            m_serviceAddress = value;
        } else if (property == PROPERTY_REQUESTED_PROPERTY_NAME) {
            m_requestedPropertyName = value;
        } else {
            assert property == PROPERTY_REQUEST_ID : (int) property;
            m_requestId = value;
        }
    }

    private void setParsedDynamicProperty(String name, String value) {
        // With assertions disabled a repeated name keeps the later value.
        assert !this.m_dynamicProperties.containsKey(name) : name;
        this.m_dynamicProperties.put(name, value);
    }

    private byte getHeaderMagic() {
        return m_buffer[PDU_HDR_MAGIC];
    }

    private byte getCmd() {
        return m_buffer[PDU_HDR_CMD];
    }

    private byte getVersion() {
        return m_buffer[PDU_HDR_VERSION];
    }

    /**
     * Returned as a signed byte, so values above 127 become negative and fail the bounds check in
     * parse.
     */
    private byte getPropertiesOffset() {
        return m_buffer[PDU_HDR_PROPERTIES_OFFSET];
    }

    private byte getNumProperties() {
        return m_buffer[PDU_HDR_NUM_PROPERTIES];
    }

    /**
     * Maps the command byte to a readable name, falling back to the numeric value for codes
     * outside 1 to 6.
     */
    private String getCmdName() {
        byte cmd = getCmd();
        if (cmd == CMD_DISCOVER_SERVICES_REQUEST) {
            return "DiscoverServicesRequest";
        } else if (cmd == CMD_DISCOVER_PROPERTY_NAMES_REQUEST) {
            return "DiscoverPropertyNamesRequest";
        } else if (cmd == CMD_GET_PROPERTY_REQUEST) {
            return "GetPropertyRequest";
        } else if (cmd == CMD_DISCOVER_SERVICES_RESPONSE) {
            return "DiscoverServicesResponse";
        } else if (cmd == CMD_DISCOVER_PROPERTY_NAMES_RESPONSE) {
            return "DiscoverPropertyNamesResponse";
        } else if (cmd == CMD_GET_PROPERTY_RESPONSE) {
            return "GetPropertyResponse";
        }
        return "Unknown cmd " + cmd; //$NON-NLS-1$
    }

    /**
     * Colon-separated summary of header fields, builtin values and dynamic pairs; map order is
     * unspecified.
     */
    private String dumpPDU() {
        StringBuilder pdu = new StringBuilder();
        // A byte formatted with %x prints as unsigned, so the magic value shows as a5.
        pdu.append(String.format("%2x", getHeaderMagic())); //$NON-NLS-1$
        pdu.append(':');
        pdu.append(getVersion());
        pdu.append(':');
        pdu.append(getCmdName());
        pdu.append(':');
        pdu.append(getNumProperties());
        pdu.append(':');
        pdu.append(getRequestId());
        pdu.append(':');
        pdu.append(getServiceName());
        pdu.append(':');
        pdu.append(getServiceType());
        pdu.append(':');
        pdu.append(getServiceAddress());
        pdu.append(':');
        pdu.append(getRequestedPropertyName());
        for (Map.Entry<String, String> entry : m_dynamicProperties.entrySet()) {
            pdu.append(':');
            pdu.append(entry.getKey());
            pdu.append('=');
            pdu.append(entry.getValue());
        }
        return pdu.toString();
    }

    /**
     * Hex dump with 16 bytes per row, each row starting on a new line, so a full PDU prints as 32
     * rows.
     */
    private String dumpPDURaw() {
        StringBuilder pdu = new StringBuilder();
        for (int i = 0; i < m_buffer.length; ++i) {
            if (i % 16 == 0) {
                pdu.append('\n');
            } else {
                pdu.append(' ');
            }
            pdu.append(String.format("%02x", m_buffer[i])); //$NON-NLS-1$
        }
        pdu.append('\n');
        return pdu.toString();
    }

    /**
     * Used for decoding; encoding in getBytes goes through the charset name instead.
     */
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    private static final Logger LOGGER = LoggerFactory.getLogger(DiscoveryPDU.class);

    private byte[] m_buffer;

    /**
     * Next write position in an outgoing PDU; parsed PDUs leave it at zero.
     */
    private int m_dataSize;

    /**
     * Set only for received PDUs and used in error messages; it stays null for outgoing ones.
     */
    private String m_sourceAddress;

    private String m_serviceName;

    private String m_serviceType;

    private String m_serviceAddress;

    private String m_requestedPropertyName;

    private String m_requestId;

    /**
     * Filled only by parse, so outgoing PDUs report no dynamic properties even after
     * setDynamicProperty.
     */
    private final HashMap<String, String> m_dynamicProperties = new HashMap<String, String>();

}
