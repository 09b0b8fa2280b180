/*
 * Prints its arguments on standard output and one fixed line on standard error, then acts on the
 * first argument: "sleep" keeps the process alive, "many" prints a long run of lines, and any
 * other value becomes the exit status.
 */
package com.lanbeto.platform.management;

/**
 * The fragment that the tests deploy: it prints its arguments, then exits with the status its
 * first argument gives, sleeps when that argument is "sleep", or prints many lines for "many".
 */
public class FragmentMain
{
    public static void main(String[] args) throws InterruptedException
    {
        System.out.println("fragment ran with [" + String.join(" ", args) + "]");
        System.err.println("fragment error output");
        if (args.length > 0 && args[0].equals("sleep"))
        {
            // Blocks for 120000 ms, two minutes, so the process stays running until it is stopped
            // or the sleep ends.
            Thread.sleep(120000);
        }
        else if (args.length > 0 && args[0].equals("many"))
        {
            // Prints 3000 numbered lines, enough to give a long stream of output.
            for (int line = 1; line <= 3000; line++)
            {
                System.out.println("output line " + line + " of a long reply");
            }
        }
        else if (args.length > 0)
        {
            // Any other first argument must parse as an int, or parseInt throws
            // NumberFormatException; with no arguments main simply returns and the JVM exits with
            // status 0.
            System.exit(Integer.parseInt(args[0]));
        }
    }
}
