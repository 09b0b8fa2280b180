/*
 * Gathers the data resources to send for a deployment and encodes them as one zip. loadTargetFiles
 * fills the list from the effective target and from the product's full-path and strip-path deploy
 * files. isEmpty lets a caller skip sending, and encodeTargetFiles turns the list into the buffer
 * to send.
 */
package com.lanbeto.platform.management;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The files that the node needs to run the fragment. The fragment resources are copied to the
 * node in one zip: the effective target when it is a file or is found on the search path, and
 * the product's deploy files.
 */
class TargetFiles {
    TargetFiles(GlobalContext context) {
        m_context = context;
    }

    /**
     * Collect the target and the product's deploy files.
     */
    void loadTargetFiles() {
        Options options = m_context.getOptions();
        Output output = m_context.getOutputHandler();
        // Clearing first lets the method run again without sending any file twice.
        m_files.clear();

        String target = options.getEffectiveTarget();
        Utils.DataResource resource = Utils.loadResource(m_context, target);
        // A class name such as test.myclass is looked up as test/myclass.class.
        if (resource == null && !options.isArchiveTarget(target)) {
            // Archive targets are not retried as class names.
            resource = Utils.loadResource(m_context, target.replace('.', '/') + Constants.ClassSuffix);
        }
        // A directory resource carries no data of its own.
        if (resource != null && resource.data.length > 0) {
            m_files.add(resource);
        }

        // Normalizing both the root and each file path lets relativize work even when a name
        // contains . or .. parts.
        Path root = options.getRootPath().toAbsolutePath().normalize();
        for (String name : options.getProductFullPathDeployFiles()) {
            File file = new File(name);
            Utils.DataResource dr = Utils.loadFile(m_context, name, file, false);
            // The entry name is the file's path relative to the root: root /work/app and file
            // /work/app/conf/a.conf give conf/a.conf.
            dr.fileName = root.relativize(file.toPath().toAbsolutePath().normalize()).toString();
            m_files.add(dr);
        }

        for (String name : options.getProductStripPathDeployFiles()) {
            Utils.DataResource dr = Utils.loadFile(m_context, name, new File(name), true);
            Utils.stripPath(dr);
            m_files.add(dr);
        }
        output.verbosePrint("Target files " + m_files);
    }

    /**
     * @return true if there are no files to send
     */
    boolean isEmpty() {
        return m_files.isEmpty();
    }

    /**
     * @return the files as one zip, in a buffer that wraps exactly the zip's bytes
     */
    ByteBuffer encodeTargetFiles() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the zip's central directory, so the bytes are taken
        // only after the try block.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Utils.DataResource dr : m_files) {
                // Two resources with the same file name make putNextEntry throw ZipException, an
                // IOException, which goes to fail.
                zip.putNextEntry(new ZipEntry(dr.fileName));
                zip.write(dr.data);
                zip.closeEntry();
            }
        } catch (IOException ex) {
            m_context.getOutputHandler().fail("Failed to encode target files", ex);
        }
        return ByteBuffer.wrap(bytes.toByteArray());
    }

    private final GlobalContext m_context;
    private final ArrayList<Utils.DataResource> m_files = new ArrayList<>();
}
