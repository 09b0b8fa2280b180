/*
 * An unchecked exception carrying a process exit code, available through getExitCode and also
 * shown in the message, for example exit 2.
 */
package com.lanbeto.platform.management;

/**
 * Thrown instead of System.exit in white-box mode, carrying the exit code.
 */
public class Exit extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    Exit(int exitCode)
    {
        super("exit " + exitCode);
        m_exitCode = exitCode;
    }

    public int getExitCode()
    {
        return m_exitCode;
    }

    private final int m_exitCode;
}
