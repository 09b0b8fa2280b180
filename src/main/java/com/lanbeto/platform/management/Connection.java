package com.lanbeto.platform.management;

import com.lanbeto.platform.management.protocol.Message;
import com.lanbeto.platform.management.protocol.Protocol;
import com.lanbeto.platform.management.protocol.Request;
import com.lanbeto.platform.management.protocol.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * A connection to a NodeService.
 *
 */
class Connection
{
  Connection(GlobalContext context, NodeService nodeService)
  {
    m_context = context;
    m_nodeService = nodeService;
    m_output = context.getOutputHandler();
    m_clientAlias = _DEFAULT_CLIENT_ALIAS;
    m_buf = new ByteArrayOutputStream(_DEFAULT_BUFFER_SIZE);
  }

  /**
   * Sends a message to the node to which this connection is connected.
   *
   * @param data Data to send
   */
  void sendMessage(byte[] data)
  {
    assert m_out != null : this;
    assert isConnected() : this;
    long length = data.length;
    assert length > 0 : this;
    traceSendMessage(data);
    try
    {
      // The frame is the encoded length followed by the data. The flush sends it at once rather
      // than leaving it buffered.
      m_out.write(Protocol.encodeLength(length));
      m_out.write(data);
      m_out.flush();
    }
    catch (IOException ex)
    {
      reset();
      m_output.fail("Send failure to node.", ex);
    }
  }

  /**
   * Reads a message from the node to which this connection is connected.
   * Buffers are read until one containing a ready element arrives.
   * The caller passes trace as true if the collected output should be
   * written to the user.
   *
   * @param trace True if output trace should be done
   * @return Message from the node
   */
  byte[] readMessage(boolean trace)
  {
    // The buffer may contain more than one message from the server.
    m_buf.reset();

    // Simple search for '<ready', no regular expression needed
    String response;
    // Frames are appended to m_buf until one frame, checked on its own, contains "<ready".
    // Everything read before it is returned together.
    do
    {
      byte[] b = readBuffer();
      m_buf.write(b, 0, b.length);
      response = new String(b);
    } while (!response.contains("<ready"));

    traceReadMessage(trace);
    return m_buf.toByteArray();
  }

  void connect()
  {
    Options options = m_context.getOptions();
    String userName = options.getUserName();
    String password = options.getPassword();
    m_output.verbosePrint("Connecting to " + m_nodeService.address);
    // A new socket factory is built on every connect, using the current options.
    initialize(options);
    try
    {
      m_socket = (SSLSocket) m_socketFactory.createSocket(m_nodeService.host, m_nodeService.port);
      // The node's certificate must also name the host connected to.
      SSLParameters parameters = m_socket.getSSLParameters();
      parameters.setEndpointIdentificationAlgorithm("HTTPS");
      m_socket.setSSLParameters(parameters);
      m_socket.setKeepAlive(true);
      m_socket.setTcpNoDelay(true);
      m_socket.startHandshake();
      m_out = m_socket.getOutputStream();
      m_in = m_socket.getInputStream();
    }
    catch (IOException | IllegalArgumentException ex)
    {
      reset();
      m_output.fail("Connection failed to " + m_nodeService.address + ":" + ex);
    }

    // Authenticate before proceeding
    // Separator for user name & password is "|#|"
    StringBuilder sb = new StringBuilder();
    sb.append(CoordinatorCommand.AUTHENTICATE);
    sb.append(" ");
    sb.append(userName);

    if (password != null)
    {
      sb.append(_AUTHENTICATE_SEPARATOR);
      sb.append(password);
    }
    // Errors in the reply are reported by processMessage
    processMessage(sb.toString().getBytes());
    m_output.verbosePrint("Connected to " + m_nodeService.address);
  }

  /**
   * Returns true if the connection is connected; otherwise false.
   *
   * @return True if the connection is connected; otherwise false
   */
  boolean isConnected()
  {
    return m_socket != null && m_in != null && m_out != null;
  }

  /**
   * Sends a plugin request and reads its complete response.
   */
  synchronized Response sendPluginRequest(Request request)
  {
    request.encode();
    sendRequest(request);
    // If we get a multi-part response, poll for more data
    return readPluginResponse(request);
  }

  /**
   * Reads a plugin command response
   */
  synchronized Response readPluginResponse(Request request)
  {
    // The combined response
    Response response = new Response(m_output);

    while (true)
    {
      Response partialResponse = new Response(m_output);
      byte[] encodedResponse = readMessage(false);

      try
      {
        partialResponse.decode(encodedResponse);
      }
      catch (Protocol.DataError ex)
      {
        m_output.fail("Failed to decode response", ex);
      }

      // Combine the responses. Note: partialResponse's response may break an XML tag!!
      response.setResponseMessage(response.getResponseMessage().concat(partialResponse.getResponseMessage()));

      // Should we poll again?
      boolean done = false;
      // A nonzero status ends polling even without the completion flag, so an error reply is not
      // polled again.
      if (partialResponse.getCompletionFlag() == 1 ||
          partialResponse.getStatus() != 0)
      {
        done = true;
      }

      if (done)
      {
        // The combined reply takes the status and other fields of the last part. Only the message
        // text is built up across the parts.
        response.initializeFrom(partialResponse);

        traceResponse(response);

        return response;
      }
      else
      {
        traceResponse(partialResponse);
        // Send the poll request
        Request pollRequest = new Request("", partialResponse.getCommandIdentifier(), Protocol.MessageType.Poll);
        pollRequest.setGlobalParameters(request);
        pollRequest.encode();
        sendRequest(pollRequest);
      }
    }
  }

  /**
   * Sends a request to the node to which this connection is connected.
   *
   * @param request Request to send
   */
  void sendRequest(Request request)
  {
    traceRequest(request);
    try
    {
      assert m_out != null : this;
      byte[] encodedRequest = request.getEncodedRequest();
      long length = encodedRequest.length;
      assert length > 0 : this;
      m_out.write(Protocol.encodeLength(length));
      m_out.write(encodedRequest);
      m_out.flush();
    }
    catch (IOException ex)
    {
      reset();
      m_output.fail("Send to node failed", ex);
    }
  }

  /**
   * Verifies that a request has succeeded. If the status is not
   * 0, reports the failure.
   *
   * @param response Response to verify
   */
  void verifyRequestSucceeded(Response response)
  {
    // validate runs before the status is checked, and any nonzero status is reported together with
    // the node's message.
    response.validate();
    if (response.getStatus() != 0)
    {
      m_output.fail(response.getResponseMessage(), response.getStatus());
    }
  }

  /**
   * Closes this connection.
   */
  void close()
  {
    // A closed or never-opened connection has a null socket, so calling close again does nothing.
    if (m_socket == null)
    {
      return;
    }
    try
    {
      m_socket.close();
    }
    catch (IOException ignored)
    {
      // Ignored
    }
    m_output.verbosePrint("Closed connection to node " + m_nodeService.address);
    reset();
  }

  synchronized byte[] processMessage(byte[] message)
  {
    sendMessage(message);
    byte[] response = readMessage(true);
    ArrayList<Message> responses = Utils.parseResponse(response);
    for (Message m : responses)
    {
      if (m.status == Message.Status.ERROR)
      {
        m_output.fail("Error: [" + m.code + "] : " + m.message);
      }
    }
    return response;
  }

  /**
   * Unlike processMessage, an ERROR entry here is thrown as a ClientFailure for the caller to
   * handle, instead of being reported through m_output.fail.
   */
  synchronized byte[] processMessageRecoverableError(byte[] message) throws ClientFailure
  {
    sendMessage(message);
    byte[] response = readMessage(true);
    ArrayList<Message> responses = Utils.parseResponse(response);
    for (Message m : responses)
    {
      if (m.status == Message.Status.ERROR)
      {
        throw new ClientFailure("Error: [" + m.code + "] : " + m.message);
      }
    }
    return response;
  }

  /**
   * Error reported by the node that the caller may recover from.
   */
  static class ClientFailure extends Exception
  {
    private static final long serialVersionUID = 1L;

    ClientFailure(String message)
    {
      super(message);
    }
  }

  // Helper functions

  private void traceRequest(Request request)
  {
    if (m_output.isVerboseEnabled())
    {
      m_output.verbosePrint(request.toString());
    }
  }

  private void traceResponse(Response response)
  {
    if (m_output.isVerboseEnabled())
    {
      m_output.verbosePrint(response.toString());
    }
  }

  private void traceSendMessage(byte[] data)
  {
    CharsetEncoder encoder = Charset.forName("US-ASCII").newEncoder();
    if (!m_output.isVerboseEnabled())
    {
      return; // Encoding is expensive and we don't want to do them unless we have to
    }

    String sendBuffer = new String(data);
    // Data that US-ASCII cannot encode is shown as "<BINARY>" and is not printed.
    if (!encoder.canEncode(sendBuffer))
    {
      sendBuffer = "<BINARY>";
    }
    // AUTHENTICATE requires special handling, account for it.
    else if (sendBuffer.startsWith(CoordinatorCommand.AUTHENTICATE.toString()))
    {
      // Make sure to escape the separator. "|" is a special character to be escaped.
      String[] authenticate = sendBuffer.split(Pattern.quote(_AUTHENTICATE_SEPARATOR));
      assert authenticate.length > 0 : sendBuffer + ":" + authenticate.length;
      sendBuffer = authenticate[0] + _AUTHENTICATE_SEPARATOR + "*****";
    }
    m_output.verbosePrint("Send(" + data.length + "):\n{\n\t" + sendBuffer + "\n}");
  }

  private void traceReadMessage(boolean trace)
  {
    if (m_output.isVerboseEnabled() && trace)
    {
      String b = new String(m_buf.toByteArray());
      b = b.replaceAll("\n", "\n\t");
      m_output.verbosePrint("Read(" + m_buf.size() + "):\n{\n\t" + b + "\n}");
    }
  }

  /**
   * Clearing all three fields makes isConnected return false. Any later send or read then trips
   * its assertions.
   */
  private void reset()
  {
    m_output.verbosePrint("Connection.reset()");
    m_in = null;
    m_out = null;
    m_socket = null;
  }

  private byte[] readBuffer()
  {
    assert m_in != null : this;
    assert isConnected() : this;
    byte[] lenbuf = new byte[8];
    int count = 0;
    try
    {
      count = m_in.read(lenbuf, 0, 8);
    }
    catch (IOException ex)
    {
      reset();
      m_output.fail("Failure while reading from node", ex);
    }

    // Every frame starts with an 8-byte length prefix. A short read here is treated as a broken
    // connection.
    if (count != 8)
    {
      reset();
      m_output.fail("Read invalid length (" + count + ")");
    }

    long decodedLength = Protocol.decodeLength(lenbuf);
    // Array sizes are ints, so a decoded length above Integer.MAX_VALUE (for example 3000000000)
    // or below zero is rejected before the cast on the next lines.
    if (decodedLength < 0 || decodedLength > Integer.MAX_VALUE)
    {
      reset();
      m_output.fail("Read invalid length (" + decodedLength + ")");
    }

    int length = (int) decodedLength;
    byte[] data = new byte[length];

    // A single read may return fewer bytes than asked for, so reading repeats until the whole
    // frame is in. For example, a 1000-byte frame may arrive as 600 bytes and then 400, leaving
    // the cursor at 600 and then 1000.
    for (int cursor = 0; cursor < length; cursor += count)
    {
      assert cursor < length : cursor + ":" + length;
      try
      {
        count = m_in.read(data, cursor, length - cursor);
      }
      catch (IOException ex)
      {
        reset();
        m_output.fail("Failure while reading from node", ex);
      }
      // A negative count means the stream ended before the frame was complete.
      if (count < 0)
      {
        reset();
        m_output.fail("Connection to node terminated during read");
      }
    }
    return data;
  }


  // Initialize the client.
  private void initialize(Options options)
  {
    SSLContext context = null;
    try
    {
      String algorithm = _DEFAULT_TRUST_MANAGER_ALGORITHM;

      // The ssl.TrustManagerFactory.algorithm system property overrides the default algorithm.
      String prop = System.getProperty("ssl.TrustManagerFactory.algorithm");
      if (prop != null)
      {
        m_output.debugPrint("Using custom trust manager factory algorithm [" + prop + "]");
        algorithm = prop;
      }
      TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(algorithm);

      // Trust comes only from the key store loaded from _CERTIFICATE_NAME.
      KeyStore ks = KeyManager.loadKeyStore(m_output, _CERTIFICATE_NAME, true, null);
      trustFactory.init(ks);

      context = SSLContext.getInstance("TLSv1.2");

      // With no key managers, the client presents no certificate during the handshake.
      javax.net.ssl.KeyManager[] keyManagers = null;
      context.init(keyManagers, trustFactory.getTrustManagers(), null);

      m_socketFactory = context.getSocketFactory();
    }
    catch (NoSuchAlgorithmException ex)
    {
      m_output.fail("Failed to initialize key manager because the algorithm [" + ex.getMessage()
          + "] could not be found." + "\nCheck that your JRE supports this algorithm, or specify another via the "
          + "\nssl.TrustManagerFactory.algorithm system property.");
    }
    catch (KeyStoreException ex)
    {
      m_output.fail("Failed to initialize TrustManagerFactory [" + ex.getMessage()
          + "]." + "\nCheck that your JRE supports the X509 algorithm, or specify another via the "
          + "\nssl.TrustManagerFactory.algorithm system property.");
    }
    catch (KeyManagementException ex)
    {
      m_output.fail("Failed to initialize SSL context [" + context.getProtocol() + "]. reason: " + ex.getMessage());
    }
  }

  /**
   * Assertions in this class use this text as their failure message.
   */
  @Override
  public String toString()
  {
    return "Connection [m_context=" + m_context + ", m_nodeService=" + m_nodeService + ", m_socketFactory=" + m_socketFactory
        + ", m_socket=" + m_socket + ", m_clientAlias=" + m_clientAlias + ", m_out=" + m_out + ", m_in=" + m_in + ", m_buf="
        + m_buf + ", m_output=" + m_output + "]";
  }

  // Private data

  final GlobalContext                     m_context;
  private final NodeService               m_nodeService;     // Associated NodeService
  private SSLSocketFactory                m_socketFactory;   // SSL socket factory
  private SSLSocket                       m_socket;          // SSL socket
  private String                          m_clientAlias;     // Client SSL certificate alias
  private OutputStream                    m_out;             // Output stream
  private InputStream                     m_in;              // Input stream
  private final ByteArrayOutputStream     m_buf;             // Read buffer
  private final Output                    m_output;          // The output stream

  private static final String _CERTIFICATE_NAME = "lanbetoCA.cer";
  private static final String _DEFAULT_CLIENT_ALIAS = "mykey";
  private static final String _DEFAULT_TRUST_MANAGER_ALGORITHM = "SunX509";

  private static final String _AUTHENTICATE_SEPARATOR = "|#|";
  /**
   * This is only the initial capacity. m_buf grows to hold larger replies.
   */
  private static final int _DEFAULT_BUFFER_SIZE = 512;
}
