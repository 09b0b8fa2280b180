package com.tibco.ep.dtm.deploy;

import com.lanbeto.platform.management.ProductDeploy;
import com.lanbeto.platform.management.Utils;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.hocon.util.SubstitutingReader;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class Deploy extends ProductDeploy
{
    /*
     * Get usage message for detached archive target option.
     */
    @Override
    public String detatchedArchiveTargetUsageMessage()
    {
        return "Must set copytarget=true when detach=true for specified target.";
    }

    /*
     * Is the specified target an archive target?
     */
    @Override
    public boolean isArchiveTarget(String targetName)
    {
        /* liveview, tcs and module scope names are not archive targets */
        boolean archive = ourTarget(targetName);
        // Among our targets, only names ending in .sbapp or .ssql remain archive targets.
        if (targetName.equals(_LIVEVIEW_TARGET))
        {
            archive = false;
        }

        if (targetName.equals(_TCS_TARGET))
        {
            archive = false;
        }

        if (isScopedModuleName(targetName))
        {
            archive = false;
        }

        return archive;
    }

    /*
     * Should the main processing be skipped against this target?
     */
    @Override
    public boolean skipMain(String targetName)
    {
        // Every target that ourTarget accepts skips the main processing.
        return ourTarget(targetName);
    }

    /*
     * Audit misplaced parameter errors.
     */
    @Override
    public void misplacedApplicationParameterAudit(String parameter, String value)
    {
        // Each of these options is accepted only after a target. Reaching this audit with one of
        // them is a usage error.
        if (parameter.equals(HOCON_CONFIGURATION_KEY))
        {
            dieUsage(parameter + _USAGE_INVALID_PARAMETER_ORDER);
        }

        if (parameter.equals(_PROJECT))
        {
            dieUsage(parameter + _USAGE_INVALID_PARAMETER_ORDER);
        }

        if (parameter.equals(_PORT))
        {
            dieUsage(parameter + _USAGE_INVALID_PARAMETER_ORDER);
        }

        if (parameter.equals(_LIVEVIEW_PORT))
        {
            dieUsage(parameter + _USAGE_INVALID_PARAMETER_ORDER);
        }

        if (parameter.equals(_CONTAINERNAME))
        {
            dieUsage(parameter + _USAGE_INVALID_PARAMETER_ORDER);
        }

        if (parameter.equals(_SUBSTITUTION))
        {
            dieUsage(parameter + _USAGE_INVALID_PARAMETER_ORDER);
        }

        if (parameter.equals(_SUBSTITUTIONFILE))
        {
            dieUsage(parameter + _USAGE_INVALID_PARAMETER_ORDER);
        }

        if (parameter.equals(_SUSPEND))
        {
            dieUsage(parameter + _USAGE_INVALID_PARAMETER_ORDER);
        }
    }

    /*
     * Get list of tail files that need their full paths intact in the zip.
     */
    @Override
    public ArrayList<String> getFullPathTargetFileList()
    {
        // Always empty, so no file keeps its full path in the zip.
        return new ArrayList<>();
    }

    /*
     * Get the root path that will be stripped off each library that is
     * supplied to the deployment: the project directory if one was given,
     * otherwise the current directory.
     */
    @Override
    public Path getRootPath()
    {
        Path root;
        if (m_project != null)
        {
            // A relative project stays relative here. The absolute form made for liveview is
            // written only into the parameter list.
            root = Paths.get(m_project);
        }
        else
        {
            root = Paths.get(".");
        }
        return root;
    }
    /*
     * Get list of tail files that can have their full paths stripped from the
     * zip file.
     */
    @Override
    public ArrayList<String> getStripPathTargetFileList()
    {
        ArrayList<String> fileList = new ArrayList<>();
        // Configuration files and the substitution file are both stored in the zip without their
        // paths.
        for (String c : m_configuration)
        {
            fileList.add(c);
        }
        if (m_substitutionfile != null)
        {
            fileList.add(m_substitutionfile);
        }
        return fileList;
    }

    /*
     * Default the copy target option.
     */
    @Override
    public boolean getCopyTargetDefault()
    {
        return false;
    }

    /*
     * Process application parameters for this command.
     */
    @Override
    public void processApplicationParameters(
            String targetName,
            ArrayList<String> applicationParameters)
    {
        /*
         * If not one of ours it can't contain application parameters for us
         */
        if (!ourTarget(targetName))
        {
            // Parameters for targets that are not ours are left untouched.
            return;
        }

        /*
         * Parse parameters
         */
        parseParameters(targetName, applicationParameters);
    }

    /*
     * Reset the parameter options.
     */
    public void reset()
    {
        // Clears every option set by parseParameters, so a later parse starts from the defaults.
        m_configuration.clear();
        m_project = null;
        m_port = null;
        m_liveviewport = null;
        m_suspend = false;
        m_substitutionfile = null;
        m_substitutions.clear();
        m_containername = null;
    }

    @Override
    public String toString()
    {
        return "Deploy [m_configuration=" + m_configuration + ", m_project=" + m_project + ", m_port=" + m_port
                + ", m_liveviewport=" + m_liveviewport + ", m_containername=" + m_containername + ", m_suspend=" + m_suspend + ", m_substitutions="
                + m_substitutions + ", m_substitutionfile=" + m_substitutionfile + "]";
    }

    /*
     * Get the external class path entries from the HOCON configuration files.
     */
    @Override
    public List<String> getEngineExternalClassPath(String targetName)
    {
        String[] rootObjects = getSupportedEngineConfigRootObjectsForTarget(targetName);

        List<String> externalClassPath = new ArrayList<>();

        Properties svars = getSvars();

        if ((m_configuration.size() > 0))
        {
            for (String configFileStr : m_configuration)
            {
                File configFile = new File(configFileStr);
                if (configFile.exists())
                {
                    // A file that cannot be read or parsed adds nothing, and a missing file is
                    // skipped.
                    try (Reader reader = new FileReader(configFile);
                            SubstitutingReader sr = new SubstitutingReader(reader, svars, configFile.toString()))
                    {
                        Config config = ConfigUtils.parseReader(sr);
                        String externalClassPathPath = null;
                        for (String rootObject : rootObjects)
                        {
                            String path = ConfigUtils.appendToPath(HOCON_CONFIGURATION_KEY, rootObject, HOCON_EXTERNAL_CLASS_PATH_KEY);
                            if (config.hasPath(path))
                            {
                                externalClassPathPath = path;
                                break;
                            }
                        }
                        if (externalClassPathPath != null)
                        {
                            // The first root object carrying the key wins for each file. Each
                            // later file's entries are placed ahead of earlier ones: file A giving
                            // [a1, a2] and file B giving [b1] yields [b1, a1, a2].
                            externalClassPath.addAll(0, config.getStringList(externalClassPathPath));
                        }
                    }
                    catch (Exception e)
                    {

                    }
                }
            }
        }

        return externalClassPath;
    }

    /*
     * Merge vm properties gathered from HOCON configuration with those provided
     * on the command line.  The HOCON jvmArgs come first, followed by the
     * command line properties.
     *
     * In the case of the native library path, we will generate a single
     * -Djava.library.path JVM argument that combines the value given as a
     * -Djava.library.path argument, the java.library.path system property from
     * the HOCON configuration and the external native library paths from the
     * HOCON configuration.
     *
     * For all other HOCON system properties, we will construct a -D system
     * property argument at the front of the vm arguments list.
     *
     * We will also add -Dcom.tibco.ep.dtm.fragment.type=ep-java-fragment when
     * the target is not one of ours, -Dcom.tibco.ep.dtm.fragment.type=ep-liveview-fragment
     * for the liveview target, -Dcom.tibco.ep.dtm.fragment.type=ep-tcs-fragment
     * for the tcs target and -Dcom.tibco.ep.dtm.fragment.type=ep-eventflow-fragment
     * otherwise.
     */
    @Override
    public List<String> mergeVMProperties(String targetName, List<String> commandLineVMProperties)
    {
        String[] rootObjects = getSupportedEngineConfigRootObjectsForTarget(targetName);

        List<String> mergedList = new ArrayList<String>();

        // With no configuration files, only the command line arguments and the fragment type are
        // returned, and java.library.path is left untouched.
        if (m_configuration.size() > 0)
        {
            Properties svars = getSvars();

            // Sorted by key. When the same key appears in several roots or files, the last one
            // read wins.
            TreeMap<String, String> configSystemProperties = new TreeMap<String, String>();
            List<String> externalNativeLibs = new ArrayList<String>();
            for (String configFileStr : m_configuration)
            {
                mergedList.addAll(getVMPropertiesFromConfiguration(
                    configFileStr,
                    svars,
                    rootObjects,
                    configSystemProperties,
                    externalNativeLibs));
            }

            /* Add the command line properties immediately behind the provided HOCON properties */
            mergedList.addAll(commandLineVMProperties);

            /* Retrieve the -Djava.library.path argument, removing it from list */
            String vmArgLibraryPath = null;
            // The scan covers the HOCON jvmArgs as well as the command line arguments. Every
            // -Djava.library.path= entry is removed and only the last value is kept, so a command
            // line value beats one from jvmArgs and earlier values are dropped.
            Iterator<String> i = mergedList.iterator();
            while (i.hasNext())
            {
                String vmArg = i.next();
                if (vmArg.startsWith(JAVA_LIBRARY_PATH_ARG))
                {
                    i.remove();
                    vmArgLibraryPath = vmArg.substring(JAVA_LIBRARY_PATH_ARG.length());
                }
            }

            /* Transform properties into -D arguments, keeping java.library.path aside */
            String systemPropertyLibraryPath = null;
            for (Map.Entry<String, String> ent : configSystemProperties.entrySet())
            {
                if (ent.getKey().equals(JAVA_LIBRARY_PATH))
                {
                    // The value from the last root or file that set java.library.path.
                    systemPropertyLibraryPath = ent.getValue();
                }
                else
                {
                    // Each property is inserted at index 0, so the sorted TreeMap order ends up
                    // reversed at the head of the list. For example, {x=1, y=2} gives "-Dy=2",
                    // "-Dx=1" ahead of the jvmArgs.
                    mergedList.add(0, String.format("-D%s=%s", ent.getKey(), ent.getValue()));
                }
            }

            /* Create the new java.library.path */
            StringBuilder nativeLibPath = new StringBuilder();
            if (vmArgLibraryPath != null)
            {
                nativeLibPath.append(vmArgLibraryPath);
                nativeLibPath.append(File.pathSeparator);
            }
            if (systemPropertyLibraryPath != null)
            {
                nativeLibPath.append(systemPropertyLibraryPath);
                nativeLibPath.append(File.pathSeparator);
            }
            for (String externalNativeLib : externalNativeLibs)
            {
                nativeLibPath.append(externalNativeLib);
                nativeLibPath.append(File.pathSeparator);
            }
            // Every appended part carries a trailing separator, which is trimmed here. For
            // example, "/a", "/b" and ["/c"] on a ':' platform become "/a:/b:/c:", then
            // -Djava.library.path=/a:/b:/c, placed after the command line arguments. Nothing is
            // added when no part was found.
            if (nativeLibPath.length() > 1)
            {
                nativeLibPath.setLength(nativeLibPath.length() - 1);
                mergedList.add(String.format("-D%s=%s", JAVA_LIBRARY_PATH, nativeLibPath.toString()));
            }

        }
        else
        {
            mergedList.addAll(commandLineVMProperties);
        }

        // Always appended last, whether or not configuration files were given.
        mergedList.add(String.format("-D%s=%s",
            "com.tibco.ep.dtm.fragment.type",
            getFragmentTypeForTarget(targetName)));

        return mergedList;
    }

    /*
     * Get the supported HOCON based engine configuration root objects.
     */
    private String[] getSupportedEngineConfigRootObjectsForTarget(String targetName)
    {
        /*
         * Support all the known engine configurations for now
         */
        return new String[] {
                HOCON_JAVA_ENGINE_CONFIG_CLASS,
                HOCON_SB_ENGINE_CONFIG_CLASS,
                HOCON_LDM_ENGINE_CONFIG_CLASS,
                HOCON_TCS_ENGINE_CONFIG_CLASS
        };
    }

    /*
     * Get the fragment type that maps from the given target.
     */
    private String getFragmentTypeForTarget(String targetName)
    {
        // A target that is not ours is checked first, so ep-eventflow-fragment covers .sbapp,
        // .ssql and module scope names.
        if (!ourTarget(targetName))
        {
            return "ep-java-fragment";
        }
        else if (targetName.equals(_LIVEVIEW_TARGET))
        {
            return "ep-liveview-fragment";
        }
        else if (targetName.equals(_TCS_TARGET))
        {
            return "ep-tcs-fragment";
        }
        else
        {
            return "ep-eventflow-fragment";
        }
    }

    /*
     * Load up the svars to enable HOCON to do environment substitutions
     */
    private Properties getSvars()
    {
        Properties svars = new Properties();

        if (m_substitutionfile != null)
        {
            try (FileInputStream fis = new FileInputStream(m_substitutionfile))
            {
                svars.load(fis);
            }
            catch (IOException ignore)
            {
                return svars;
            }
        }

        /* Add in anything provided on the command line and let it win if duplicated */
        for (String nvPairStr : m_substitutions)
        {
            // Strips one leading and one trailing double quote, which the parameter split leaves
            // in place. Only the text between the first and second '=' becomes the value: "A=B=C"
            // sets A to B. "A=" or a string with no '=' adds nothing.
            String[] nvPair = nvPairStr.replaceAll("^\"|\"$", "").split("=");
            if (nvPair.length > 1)
            {
                svars.setProperty(nvPair[0], nvPair[1]);
            }
        }

        return svars;
    }

    /*
     * Loop on all the likely engine root objects looking for the expected vm arguments.
     * Extract the values from HOCON placing each property supplied in an arraylist for
     * later processing.
     */
    private List<String> getVMPropertiesFromConfiguration(
            String configFileStr,
            Properties svars,
            String[] rootObjects,
            Map<String, String> configSystemProperties,
            List<String> externalNativeLibs)
    {
        List<String> configVMProperties = new ArrayList<String>();
        File configFile = new File(configFileStr);
        // A missing file adds no arguments and no properties.
        if (!configFile.exists())
        {
            return configVMProperties;
        }

        try (Reader reader = new FileReader(configFile);
                SubstitutingReader sr = new SubstitutingReader(reader, svars, configFile.toString()))
        {
            Config config = ConfigUtils.parseReader(sr);

            // Unlike the external class path, jvmArgs, system properties and native library paths
            // are gathered from every root object, not just the first one found.
            for (String rootObject : rootObjects)
            {
                String vmArgsPath = ConfigUtils.appendToPath(HOCON_CONFIGURATION_KEY, rootObject, HOCON_JVM_ARGS_KEY);
                if (config.hasPath(vmArgsPath))
                {
                    for (String vmArg : config.getStringList(vmArgsPath))
                    {
                        // Arguments are trimmed but not otherwise checked.
                        configVMProperties.add(vmArg.trim());
                    }
                }

                String systemPropertiesPath = ConfigUtils.appendToPath(HOCON_CONFIGURATION_KEY, rootObject,
                        HOCON_SYSTEM_PROPERTIES_KEY);
                if (config.hasPath(systemPropertiesPath))
                {
                    for (Map.Entry<String, ConfigValue> propEnt : config.getObject(systemPropertiesPath).entrySet())
                    {
                        // A value that is not a string fails this cast. The failure ends the scan
                        // of this file through the catch below, and whatever was collected before
                        // it is kept.
                        configSystemProperties.put(propEnt.getKey(), (String) propEnt.getValue().unwrapped());
                    }
                }

                // Each code's list is inserted at the front, so lists from later codes, roots and
                // files come ahead of earlier ones.
                for (String osCode : BasicUtils.getDTMOSCodes())
                {
                    String externalLibPath = ConfigUtils.appendToPath(HOCON_CONFIGURATION_KEY, rootObject,
                            HOCON_NATIVE_LIB_PATH_KEY, osCode);
                    if (config.hasPath(externalLibPath))
                    {
                        externalNativeLibs.addAll(0, config.getStringList(externalLibPath));
                    }
                }
            }
        }
        catch (Exception ignored)
        {

        }

        return configVMProperties;
    }

    /*
     * Parse parameters
     */
    private void parseParameters(String targetName, ArrayList<String> applicationParameters)
    {
        boolean seenSuspend = false;
        String otherThanQuote = " [^\"] ";
        String quotedString = String.format(" \" %s* \" ", otherThanQuote);
        // The pattern matches an '=' only when an even number of double quotes follows it to the
        // end of the string, so an '=' inside a quoted value is not a split point. For example,
        // project="a=b" splits into project and "a=b", with the quotes kept.
        String regex = String.format("(?x)" + // enable comments, ignore white spaces
                "     =                         " + // match a =
                "(?=                         " +  // start positive look ahead
                "(                           " +  // start group
                "%s*                       " +  // zero or more non-quote characters
                "%s                      " +  // a quoted string
                ")*                        " +  // end group, repeated zero or more times
                "%s*                       " +  // zero or more non-quote characters
                "$                       " + // assert reaching end of string
                ")                         ", // end look ahead
                otherThanQuote, quotedString, otherThanQuote);

        for (String parameter : applicationParameters)
        {
            // A limit of -1 keeps trailing empty strings, so "port=" yields two tokens, the second
            // empty, and passes the count check.
            String[] tokens = parameter.split(regex, -1);

            // "port" with no '=' gives one token and "a=b=c" gives three; both fail here. A
            // well-formed name that matches none of the checks below is accepted and ignored.
            if (tokens.length != 2)
            {
                dieUsage(USAGE_INVALID_PARAMETER_SYNTAX + parameter);
            }

            /*
             * Save parameter value
             */
            if (tokens[0].equals(_CONFIGURATION))
            {
                // supportsConfiguration always returns true, so this check never fails.
                if (!supportsConfiguration(targetName))
                {
                    dieUsage(USAGE_CFG_NOT_ALLOWED);
                }

                /*
                 * Save relative location.
                 */
                m_configuration.add(tokens[1]);

                // Runs after every addition, so a bad suffix, a second .sbconf or a mix is
                // reported at the parameter that introduced it.
                validateConfiguration();
            }

            if (tokens[0].equals(_PROJECT))
            {
                if (!supportsProjectParameter(targetName))
                {
                    dieUsage(USAGE_PROJECT_NOT_ALLOWED);
                }
                if (m_project != null)
                {
                    dieUsage(tokens[0] + " " + USAGE_TOO_MANY_PARAMETERS);
                }
                m_project = tokens[1];
            }

            if (tokens[0].equals(_CONTAINERNAME))
            {
                if (!supportsContainerNameParameter(targetName))
                {
                    dieUsage(USAGE_CONTAINER_NAME_NOT_ALLOWED);
                }
                if (m_containername != null)
                {
                    dieUsage(tokens[0] + " " + USAGE_TOO_MANY_PARAMETERS);
                }
                m_containername = tokens[1];
            }

            // Port is accepted for every one of our targets. Only liveviewport is limited to
            // liveview.
            if (tokens[0].equals(_PORT))
            {
                if (m_port != null)
                {
                    dieUsage(tokens[0] + " " + USAGE_TOO_MANY_PARAMETERS);
                }
                m_port = tokens[1];
                validatePort(_PORT, m_port);
            }

            if (tokens[0].equals(_LIVEVIEW_PORT))
            {
                if (!supportsLiveViewPortParameter(targetName))
                {
                    dieUsage(USAGE_LIVEVIEW_PORT_NOT_ALLOWED);
                }
                if (m_liveviewport != null)
                {
                    dieUsage(tokens[0] + " " + USAGE_TOO_MANY_PARAMETERS);
                }
                m_liveviewport = tokens[1];
                validatePort(_LIVEVIEW_PORT, m_liveviewport);
            }

            if (tokens[0].equals(_SUSPEND))
            {
                // A local flag tracks repeats, because m_suspend's default of false cannot show
                // whether suspend was already given.
                if (seenSuspend)
                {
                    dieUsage(tokens[0] + " " + USAGE_TOO_MANY_PARAMETERS);
                }
                seenSuspend = true;
                String value = tokens[1];
                assert value != null : tokens;
                if (!value.equalsIgnoreCase("true") && //$NON-NLS-1$
                        !value.equalsIgnoreCase("false"))
                {
                    dieUsage(USAGE_INVALID_SUSPEND_SYNTAX + value);
                }
                else
                {
                    m_suspend = Boolean.parseBoolean(value);
                }
            }

            if (tokens[0].equals(_SUBSTITUTION))
            {
                if (!supportsSubstitutions(targetName))
                {
                    dieUsage(USAGE_SUBSTITUTIONS_NOT_ALLOWED);
                }
                // Several substitution parameters are allowed, but not once a substitution file
                // has been given.
                if (m_substitutionfile != null)
                {
                    dieUsage(tokens[0] + " " + USAGE_ONLY_ONE_SUBSTITUTION);
                }
                m_substitutions.add(tokens[1]);
            }

            if (tokens[0].equals(_SUBSTITUTIONFILE))
            {
                if (!supportsSubstitutions(targetName))
                {
                    dieUsage(USAGE_SUBSTITUTIONS_NOT_ALLOWED);
                }
                if (m_substitutionfile != null)
                {
                    dieUsage(tokens[0] + " " + USAGE_TOO_MANY_PARAMETERS);
                }
                // The reverse order is rejected too, so the two sources are mutually exclusive.
                if (!m_substitutions.isEmpty())
                {
                    dieUsage(USAGE_ONLY_ONE_SUBSTITUTION);
                }
                m_substitutionfile = tokens[1];
            }
        }

        /*
         * Validate liveview stuff
         */
        String absoluteProject = validateLiveViewTarget(targetName);

        /* Need to update the command line for later stages to see absolute project */
        if (absoluteProject != null)
        {
            // The project parameter is located with the same split used above. The first match is
            // replaced by the absolute form, appended at the end of the list the caller passed in.
            Iterator<String> i = applicationParameters.iterator();
            while (i.hasNext())
            {
                String parameter = i.next();
                String[] tokens = parameter.split(regex, -1);
                if (tokens[0].equals(_PROJECT))
                {
                    i.remove();
                    break;
                }
            }

            applicationParameters.add(_PROJECT + "=" + absoluteProject);
        }
    }

    /*
     * Validate the supplied configuration files and their multiplicity.
     *
     * Only a single sbconf file is supported and any use of HOCON based conf files
     * must refrain from mixing conf and sbconf files and only use multiple conf files
     * if they are HOCON based.
     */
    private void validateConfiguration()
    {
        assert !m_configuration.isEmpty() : this;

        for (String c : m_configuration)
        {
            // ".sbconf" does not end with ".conf", so the two suffixes never both match one file
            // name.
            if (!c.endsWith(_SB_CONFIGURATION_SUFFIX) &&
                    !c.endsWith(_HOCON_CONFIGURATION_SUFFIX))
            {
                String message = USAGE_UNSUPPORTED_CONFIGURATION_FILE_SUFFIX + " (" + c + ")";
                dieUsage(message);
                break;
            }
        }

        // A single file of either type only needs the suffix check above.
        if (m_configuration.size() == 1)
        {
            // only one file so multiplicity checks not necessary
            return;
        }

        int count = 0;
        for (String c : m_configuration)
        {
            if (c.endsWith(_SB_CONFIGURATION_SUFFIX))
            {
                count++;
            }
        }
        if (count > 1)
        {
            dieUsage(USAGE_MULTIPLE_SBCONF_FILES);
            return;
        }

        int sbconfCount = 0;
        int hoconCount = 0;
        for (String c : m_configuration)
        {
            if (c.endsWith(_SB_CONFIGURATION_SUFFIX))
            {
                sbconfCount++;
            }
            if (c.endsWith(_HOCON_CONFIGURATION_SUFFIX))
            {
                hoconCount++;
            }
        }
        // After the count check, any mix is at least one .sbconf with one or more .conf files.
        if ((sbconfCount > 0) & (hoconCount > 0))
        {
            dieUsage(USAGE_MIXED_CONFIGURATION_FILES);
            return;
        }

        // Only HOCON based configuration files are supported if multiple are supplied
    }

    /*
     * Validate a port parameter.
     */
    private void validatePort(String paramName, String portStr)
    {
        assert portStr != null : this;

        try
        {
            // A value outside 0..65535 makes the ServerSocket constructor throw
            // IllegalArgumentException, which is reported as a range error. Port 0 passes. A bind
            // failure such as a port already in use is not an error.
            int port = Integer.parseInt(portStr);

            /*
             * Make sure we can bind to the port
             */
            try (ServerSocket serverSocket = new ServerSocket(port))
            {
            }
            catch (IOException ignore)
            {
                /*
                 * This is ok as the port could be in use
                 */
            }
        }
        catch (NumberFormatException e)
        {
            // NumberFormatException is a subclass of IllegalArgumentException, so its catch must
            // stay ahead of the range catch, or "abc" would be reported as out of range.
            dieUsage(MessageFormat.format(USAGE_INVALID_PORT_SYNTAX,
                paramName,
                e.getLocalizedMessage()));
        }
        catch (IllegalArgumentException e)
        {
            dieUsage(MessageFormat.format(USAGE_INVALID_PORT_RANGE,
                paramName,
                e.getLocalizedMessage()));
        }
    }

    /*
     * Validate the liveview options.
     */
    private String validateLiveViewTarget(String targetName)
    {
        if (!targetName.equals(_LIVEVIEW_TARGET))
        {
            return null;
        }

        if (targetName.equals(_LIVEVIEW_TARGET) && m_project == null)
        {
            dieUsage(USAGE_PROJECT_REQUIRED);
        }

        File project = new File(m_project);

        /* Validate project */
        if (!project.isDirectory())
        {
            dieUsage(MessageFormat.format(USAGE_INVALID_PROJECT, project));
        }

        /*
         * Make sure the project path is absolute before placing it in the
         * deployment archive.
         */
        if (!project.isAbsolute())
        {
            // Returns the absolute path only for a relative project, and null otherwise. m_project
            // itself keeps the value as given.
            return project.getAbsolutePath();
        }
        else
        {
            return null;
        }
    }

    /*
     * Check if the supplied target supports, the configuration parameter.
     */
    private boolean supportsConfiguration(String targetName)
    {
        return true;
    }

    /*
     * Check if the supplied target supports, the substitution and substitutionfile
     * parameters.
     */
    private boolean supportsSubstitutions(String targetName)
    {
        return true;
    }

    /*
     * Check if the supplied target supports the project parameter.
     */
    private boolean supportsProjectParameter(String targetName)
    {
        boolean supported = true;

        if (!targetName.equals(_LIVEVIEW_TARGET))
        {
            supported = false;
        }

        return supported;
    }

    /*
     * Check if the supplied target supports the LiveView port parameter.
     */
    private boolean supportsLiveViewPortParameter(String targetName)
    {
        boolean supported = true;

        if (!targetName.equals(_LIVEVIEW_TARGET))
        {
            supported = false;
        }

        return supported;
    }

    /*
     * Check if the supplied target supports the containername parameter.
     */
    private boolean supportsContainerNameParameter(String targetName)
    {
        boolean supported = true;

        // containername is rejected for liveview and for targets that are not ours.
        if (!ourTarget(targetName) || targetName.equals(_LIVEVIEW_TARGET))
        {
            supported = false;
        }

        return supported;
    }

    /*
     * Is this one of our targets?
     */
    private boolean ourTarget(String targetName)
    {
        // Names ending in .sbapp or .ssql, liveview and tcs are matched without a classpath
        // lookup.
        boolean handle
                = targetName.endsWith(_SB_APP_SUFFIX)
                        || targetName.endsWith(_SB_STREAM_SQL_SUFFIX)
                        || targetName.equals(_LIVEVIEW_TARGET)
                        || targetName.equals(_TCS_TARGET);

        if (handle)
        {
            return handle;
        }

        // This check looks up classpath resources and may call setEffectiveTarget or dieUsage, so
        // every call to ourTarget with a plain name carries these side effects.
        return isScopedModuleName(targetName);
    }

    /*
     * Does the target appear to be a module scope name?
     */
    private boolean isScopedModuleName(String targetName)
    {
        boolean scopedModuleName = false;

        // For example, target a.b.Mod is looked up as a/b/Mod.sbapp, then as a/b/Mod.ssql.
        String resourcePath = targetName.replace(".", "/");
        String resourceName = resourcePath.concat(_SB_APP_SUFFIX);
        boolean found = Utils.resourceInClassPath(resourceName);
        if (found)
        {
            /*
             * Make sure the name doesn't resolve to both an .sbapp and an
             * .ssql module.
             */
            String otherResourceName = resourcePath.concat(_SB_STREAM_SQL_SUFFIX);
            // A name that resolves to both an .sbapp and an .ssql resource is a usage error rather
            // than a silent choice.
            if (Utils.resourceInClassPath(otherResourceName))
            {
                dieUsage(MessageFormat.format(USAGE_AMBIGUOUS_MODULE_NAME, targetName) + resourceName + " and " + otherResourceName);
                return false;
            }
        }

        if (!found)
        {
            // .ssql is tried only when no .sbapp was found.
            resourceName = resourcePath.concat(_SB_STREAM_SQL_SUFFIX);
            found = Utils.resourceInClassPath(resourceName);
        }

        if (found)
        {
            scopedModuleName = true;
            // Passes the resolved resource name, for example a/b/Mod.sbapp, to setEffectiveTarget.
            setEffectiveTarget(resourceName);
        }

        return scopedModuleName;
    }

    /*
     * The configuration files, in the order they were specified. */
    private final ArrayList<String> m_configuration = new ArrayList<>();

    /*
     *  Had the project option been specified?
     */
    private String m_project = null;

    /*
     *  User specified port option.
     */
    private String m_port = null;

    /*
     *  User specified LiveView port option.
     */
    private String m_liveviewport = null;

    /*
     * User specified containername option.
     */
    private String m_containername = null;

    /*
     *  Whether to start the engine in suspended state or not.
     */
    private boolean m_suspend = false;

    /*
     *  User specified substitutions file option.
     */
    private String m_substitutionfile = null;

    /*
     * User specified substitutions.
     */
    private final ArrayList<String> m_substitutions = new ArrayList<>();

    /*
     * HOCON configuration keys.
     */
    private static final String HOCON_CONFIGURATION_KEY = "configuration";
    private static final String HOCON_JAVA_ENGINE_CONFIG_CLASS = "JavaEngine";
    private static final String HOCON_LDM_ENGINE_CONFIG_CLASS = "LDMEngine";
    private static final String HOCON_SB_ENGINE_CONFIG_CLASS = "StreamBaseEngine";
    private static final String HOCON_TCS_ENGINE_CONFIG_CLASS = "TCSEngine";
    private static final String HOCON_JVM_ARGS_KEY = "jvmArgs";
    private static final String HOCON_NATIVE_LIB_PATH_KEY = "externalNativeLibraryPath";
    private static final String HOCON_EXTERNAL_CLASS_PATH_KEY = "externalClassPath";
    private static final String HOCON_SYSTEM_PROPERTIES_KEY = "systemProperties";

    /*
     * Constants
     */
    private static final String _SB_APP_SUFFIX = ".sbapp"; //$NON-NLS-1$
    private static final String _SB_STREAM_SQL_SUFFIX = ".ssql"; //$NON-NLS-1$
    private static final String _LIVEVIEW_TARGET = "liveview"; //$NON-NLS-1$
    private static final String _TCS_TARGET = "tcs"; //$NON-NLS-1$

    /*
     * Configuration file suffixes.
     */
    private static final String _SB_CONFIGURATION_SUFFIX = ".sbconf";
    private static final String _HOCON_CONFIGURATION_SUFFIX = ".conf";

    /*
     * Parameter name constants that are used multiple times in various places.
     */
    private static final String _CONFIGURATION = HOCON_CONFIGURATION_KEY;
    private static final String _CONTAINERNAME = "containername";

    /*
     * Parameter name constants.
     */
    private static final String _LIVEVIEW_PORT = "liveviewport"; //$NON-NLS-1$
    private static final String _PROJECT = "project"; //$NON-NLS-1$
    private static final String _PORT = "port"; //$NON-NLS-1$
    private static final String _SUSPEND = "suspend"; //$NON-NLS-1$
    private static final String _SUBSTITUTION = "substitution"; //$NON-NLS-1$
    private static final String _SUBSTITUTIONFILE = "substitutionfile"; //$NON-NLS-1$

    /*
     * Usage Messages.
     */
    public static final String USAGE_INVALID_PARAMETER_SYNTAX   = "Parameters must be specified using <name>=<value> syntax: ";
    /**
     * Appended after the parameter name, for example "port may only be specified once."
     */
    public static final String USAGE_TOO_MANY_PARAMETERS = "may only be specified once.";
    public static final String USAGE_ONLY_ONE_SUBSTITUTION = "Only one of substitution or substitutionfile allowed.";
    public static final String USAGE_CFG_NOT_ALLOWED = "The configuration parameter is not supported for specified target type.";
    public static final String USAGE_SUBSTITUTIONS_NOT_ALLOWED  = "The substitution and substitutionfile parameters are not supported for specified target type.";
    public static final String USAGE_PROJECT_NOT_ALLOWED = "The project parameter can only be used with the liveview target.";
    public static final String USAGE_LIVEVIEW_PORT_NOT_ALLOWED = "The liveviewport parameter can only be used with the liveview target.";
    public static final String USAGE_CONTAINER_NAME_NOT_ALLOWED = "The containername parameter can only be used with EventFlow targets.";
    public static final String USAGE_PROJECT_REQUIRED = "The project parameter is required with the liveview target.";
    public static final String USAGE_INVALID_PROJECT   = "The project parameter value {0} is not a valid directory.";
    public static final String USAGE_UNSUPPORTED_CONFIGURATION_FILE_SUFFIX = "The configuration parameter value has an unsupported file name suffix.  Configuration files must have a suffix of .conf or .sbconf.";
    public static final String USAGE_MULTIPLE_SBCONF_FILES = "Only a single sbconf configuration file can be specified.";
    public static final String USAGE_MIXED_CONFIGURATION_FILES = "Mixed configuration file types not allowed.";
    public static final String USAGE_INVALID_PORT_SYNTAX   = "The {0} parameter is not an integer value - {1}";
    public static final String USAGE_INVALID_SUSPEND_SYNTAX   = "The suspend parameter does not have a value of true or false - ";
    public static final String USAGE_INVALID_PORT_RANGE   = "The {0} parameter is out of range for a valid port number - {1}";
    public static final String USAGE_AMBIGUOUS_MODULE_NAME = "The module scope name {0} is ambiguous.  Resolved to ";

    /*
     * Usage message for parameters given before the deployment target.
     */
    private static final String _USAGE_INVALID_PARAMETER_ORDER = " parameter must appear after the deployment target.";

    /*
     * Constants used by mergeVMProperties.
     */
    private static final String JAVA_LIBRARY_PATH = "java.library.path";
    /**
     * Must stay equal to "-D" + JAVA_LIBRARY_PATH + "=" for the prefix match and substring in
     * mergeVMProperties.
     */
    private static final String JAVA_LIBRARY_PATH_ARG = "-Djava.library.path=";
}
