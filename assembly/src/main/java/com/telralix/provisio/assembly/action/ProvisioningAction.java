/*
 * A per-artifact step that works on the artifact's file and writes into a file set's output
 * directory.
 */
package com.telralix.provisio.assembly.action;

import java.io.File;
import java.util.Map;

import org.sonatype.aether.artifact.Artifact;

public interface ProvisioningAction
{
    void executeOn( Artifact artifact, File outputDirectory, Map<String, String> parameters );
}
