/*
 * Sends one reset request over a connection and fails through Output when the node answers with a
 * non-zero status. It then records from the reply who performs the reset. resetNode must run
 * before resetDoneByApplication gives a meaningful answer.
 */
package com.lanbeto.platform.management;

import com.lanbeto.platform.management.protocol.Protocol;
import com.lanbeto.platform.management.protocol.Request;
import com.lanbeto.platform.management.protocol.Response;

/**
 * Asks a node to delete the Java objects left from earlier fragments. The node resets at once,
 * refuses while other engines run, or leaves the reset to the application JVM at its start.
 */
class Reset
{
    Reset(Connection connection, Output output)
    {
        m_connection = connection;
        m_output = output;
    }

    /**
     * Sends the reset request; a refusal fails through the output.
     */
    void resetNode()
    {
        Request request = new Request(Node.Command.TARGET.toString(), _RESET_COMMAND,
            Protocol.MessageType.Execute);
        Response response = m_connection.sendPluginRequest(request);
        // Validation runs before the status is read, so an undecoded or malformed response is
        // reported first.
        response.validate();
        if (response.getStatus() != 0)
        {
            m_output.fail(Constants.UsageResetJVMRunning + " " + response.getResponseMessage(),
                response.getStatus());
        }
        // This is null when the reply message has no resetdoneby element.
        m_doneBy = response.parseResultMessage(_RESET_RESULT);
        m_output.verbosePrint("Reset done by " + m_doneBy);
    }

    /**
     * @return true if the node left the reset to the application JVM
     */
    boolean resetDoneByApplication()
    {
        // Comparing on the constant tolerates a null m_doneBy, which gives false, as does calling
        // this before resetNode.
        return _DONE_BY_APPLICATION.equals(m_doneBy);
    }

    private final Connection m_connection;
    private final Output m_output;
    private String m_doneBy;

    private static final String _RESET_COMMAND = "reset";
    private static final String _RESET_RESULT = "resetdoneby";
    private static final String _DONE_BY_APPLICATION = "application";
}
