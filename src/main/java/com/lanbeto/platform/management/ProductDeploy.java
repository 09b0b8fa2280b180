/*
 * The abstract plug-in contract through which a product adds its own target handling to the deploy
 * tool. It decides whether a target is an archive or has no main, which deploy files are sent and
 * how their paths are kept, and the copytarget default. It also processes fragment parameters,
 * supplies extra engine class path and merges JVM options. Subclasses get two helpers, dieUsage
 * and setEffectiveTarget, which forward to the Output and Options injected through the
 * package-private setters.
 */
package com.lanbeto.platform.management;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of a product's deploy plug-in. Options creates the plug-in from the class named by
 * deploy.product.class.name and asks it about the product's own targets and fragment parameters.
 */
public abstract class ProductDeploy
{
    /**
     * @return the usage message for a detached archive target without copytarget
     */
    public abstract String detatchedArchiveTargetUsageMessage();

    /**
     * @param targetName Target name
     * @return true if the target is an archive of the product
     */
    public abstract boolean isArchiveTarget(String targetName);

    /**
     * @param targetName Target name
     * @return true if the target has no user main to run
     */
    public abstract boolean skipMain(String targetName);

    /**
     * Audit an option that was given before the target.
     *
     * @param parameter Option name
     * @param value     Option value
     */
    public abstract void misplacedApplicationParameterAudit(String parameter, String value);

    /**
     * @return the deploy files that keep their path below the root path
     */
    public abstract ArrayList<String> getFullPathTargetFileList();

    /**
     * @return the root path stripped from the full path deploy files
     */
    public abstract Path getRootPath();

    /**
     * @return the deploy files sent under their bare names
     */
    public abstract ArrayList<String> getStripPathTargetFileList();

    /**
     * @return the default of the copytarget option
     */
    public abstract boolean getCopyTargetDefault();

    /**
     * Process the fragment parameters given after the target.
     *
     * @param targetName            Target name
     * @param applicationParameters The fragment parameters
     */
    public abstract void processApplicationParameters(String targetName,
        ArrayList<String> applicationParameters);

    /**
     * @param targetName Target name
     * @return the class path elements the engine needs beside the user's
     */
    public abstract List<String> getEngineExternalClassPath(String targetName);

    /**
     * @param targetName              Target name
     * @param commandLineVMProperties The JVM options of the command line
     * @return the JVM options with the product's merged in
     */
    public abstract List<String> mergeVMProperties(String targetName,
        List<String> commandLineVMProperties);

    /**
     * Both setters must be called before dieUsage or setEffectiveTarget is used; until then the
     * fields are null and those helpers throw NullPointerException.
     */
    void setOutput(Output output)
    {
        m_output = output;
    }

    void setOptions(Options options)
    {
        m_options = options;
    }

    /**
     * Report a usage error and exit.
     *
     * @param message The usage error
     */
    protected void dieUsage(String message)
    {
        // Delegates to the injected Output, so usage errors from the plug-in are reported the same
        // way as the tool's own.
        m_output.dieUsage(message);
    }

    /**
     * Deploy a target under another name, such as the resource a module name stands for.
     *
     * @param effectiveTargetName The name to deploy
     */
    protected void setEffectiveTarget(String effectiveTargetName)
    {
        // Changes the target on the shared Options, so later readers of the effective target, such
        // as TargetFiles, see the new name.
        m_options.setEffectiveTarget(effectiveTargetName);
    }

    private Output m_output;
    private Options m_options;
}
