package com.lanbeto.platform.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The deploy tool's jobs, run as main runs them, with exits thrown instead of taken.
 */
class AdminClientTest
{
    @BeforeAll
    static void whiteBox()
    {
        Utils.setWhiteBoxExit(true);
    }

    /**
     * What a run printed and its exit status.
     */
    static class Run
    {
        int exitCode;
        String output;
    }

    /**
     * Run the tool as main does, capturing standard output.
     */
    static Run deploy(String... args)
    {
        Run run = new Run();
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try
        {
            new AdminClient().run(args);
        }
        catch (Exit ex)
        {
            run.exitCode = ex.getExitCode();
        }
        finally
        {
            System.setOut(console);
        }
        run.output = captured.toString();
        return run;
    }

    @Test
    void helpPrintsTheManualWithTheTargetAndParameterParagraphs()
    {
        Run run = deploy("help");
        assertEquals(0, run.exitCode);
        assertTrue(run.output.contains("<target> is the fragment to deploy"), run.output);
        assertTrue(run.output.contains("substitutionfile"), run.output);
        assertTrue(run.output.contains("Usage Examples:"), run.output);
    }

    @Test
    void versionPrintsTheBuildVersion()
    {
        Run run = deploy("version");
        assertEquals(0, run.exitCode);
        assertTrue(run.output.trim().matches("\\d+\\.\\d+\\.\\d+"), run.output);
    }
}
