/*
 * Copies an artifact's resolved file into the output directory under its own file name, through
 * the injected IO helper. The action parameters are not read.
 */
package com.telralix.provisio.assembly.action;

import com.telralix.provisio.util.IO;

import java.io.File;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.aether.artifact.Artifact;

@Singleton
@Named( "write" )
class WriteToDiskAction
    implements ProvisioningAction
{
    @Inject
    private IO io;

    @Override
    public void executeOn( Artifact artifact, File outputDirectory, Map<String, String> parameters )
    {
        File file = artifact.getFile();
        if ( outputDirectory != null )
        {
            // For example, foo-1.0.jar is copied to outputDirectory/foo-1.0.jar.
            io.copy( file, new File( outputDirectory, file.getName() ) );
        }
        else
        {
            io.copy( file, new File( outputDirectory, file.getName() ) );
        }
    }
}
