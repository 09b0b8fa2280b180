/*
 * Tests the eight-byte length framing of Protocol and how Response decodes a node reply. The reply
 * helper writes bytes in the layout the decoder reads: an ASCII header, a count of name/value
 * pairs, the pairs, the status, a one-byte completion flag, the command identifier and the message
 * as length-prefixed UTF-8, and a closing "<ready/>" element. The tests then decode a good reply,
 * merge a reply sent in two parts, and feed damaged bytes.
 */
package com.lanbeto.platform.management.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The framing of lengths and the layout of the node's replies.
 */
class ProtocolTest
{
    /**
     * The length written is the UTF-8 byte count rather than the char count, so non-ASCII text
     * keeps the framing right.
     */
    private static void putString(ByteArrayOutputStream out, String value)
    {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeBytes(Protocol.encodeLength(bytes.length));
        out.writeBytes(bytes);
    }

    /**
     * The order of these writes is the wire layout that decode is checked against, so reordering
     * them changes what every test here exercises.
     */
    private static byte[] reply(int status, int complete, String id, String message)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("switchadmin:".getBytes(StandardCharsets.US_ASCII));
        // One name/value pair follows: "version" then "2".
        out.writeBytes(Protocol.encodeLength(1));
        putString(out, "version");
        putString(out, "2");
        out.writeBytes(Protocol.encodeLength(status));
        // ByteArrayOutputStream.write(int) keeps only the low eight bits, so the completion flag
        // takes a single byte, unlike the status before it.
        out.write(complete);
        putString(out, id);
        putString(out, message);
        out.writeBytes("<ready/>".getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }

    @Test
    void lengthsAreEightBytesMostSignificantFirst()
    {
        // 0x100000102 splits into the bytes 00 00 00 01 00 00 01 02, most significant first.
        assertArrayEquals(new byte[] { 0, 0, 0, 1, 0, 0, 1, 2 }, Protocol.encodeLength(0x100000102L));
        // 3000000000 is above Integer.MAX_VALUE, so the round trip shows lengths are kept as long
        // without losing the sign.
        assertEquals(3000000000L, Protocol.decodeLength(Protocol.encodeLength(3000000000L)));
    }

    @Test
    void replyIsDecodedUpToTheReadyElementAndItsResultsAreRead() throws Protocol.DataError
    {
        Response response = new Response(null);
        response.decode(reply(0, 0, "cmd-7", "<engine>e1</engine><stdout>a</stdout>"));
        assertEquals(0, response.getStatus());
        assertEquals(0, response.getCompletionFlag());
        assertEquals("cmd-7", response.getCommandIdentifier());
        assertEquals("e1", response.parseResultMessage("engine"));
        // A tag missing from the message gives null rather than an empty string.
        assertNull(response.parseResultMessage("stderr"));

        // A later part completes the reply; only the message text is collected across parts.
        Response last = new Response(null);
        last.decode(reply(3, 1, "cmd-7", "failed"));
        response.setResponseMessage(response.getResponseMessage() + last.getResponseMessage());
        // The message is joined first, and the assertions below show that initializeFrom takes the
        // last part's status and flag while leaving the joined message in place.
        response.initializeFrom(last);
        assertEquals(3, response.getStatus());
        assertEquals(1, response.getCompletionFlag());
        assertEquals("<engine>e1</engine><stdout>a</stdout>failed", response.getResponseMessage());
    }

    @Test
    void malformedRepliesAreDataErrors()
    {
        byte[] good = reply(0, 1, "c", "message");
        // A body without the expected header is rejected.
        assertThrows(Protocol.DataError.class, () -> new Response(null).decode("<error>x</error>".getBytes()));
        // The header is 12 bytes, the pair count 8, and "version" with its length 15, giving 35;
        // the length of "2" then spans bytes 35 to 42, so cutting at 40 ends the reply inside that
        // length.
        assertThrows(Protocol.DataError.class, () -> new Response(null).decode(Arrays.copyOf(good, 40)));
        byte[] badHeader = good.clone();
        // Changing only the first header byte is enough to fail the header check.
        badHeader[0] = 'X';
        assertThrows(Protocol.DataError.class, () -> new Response(null).decode(badHeader));
    }
}
