/*
 * Expands an artifact's archive into the output directory using TrueZIP. The optional "useRoot"
 * parameter can strip a single top-level folder. The optional "dirs" parameter limits extraction
 * to named entries.
 */
package com.telralix.provisio.assembly.action;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.util.StringUtils;
import org.sonatype.aether.artifact.Artifact;

@Singleton
@Named( "unpack" )
class UnpackAction
    implements ProvisioningAction
{
    @Override
    public void executeOn( Artifact artifact, File outputDirectory, Map<String, String> parameters )
    {
        // Normalising null to an empty map lets every later parameter lookup run without a null
        // check.
        if ( parameters == null )
        {
            parameters = Collections.emptyMap();
        }
        //
        // Ensure that the output directory exists
        //
        if ( !outputDirectory.exists() )
        {
            outputDirectory.mkdirs();
        }
        //
        // Get the archive file that we are going to unpack
        //
        File archive = artifact.getFile();
        // TrueZIP treats the archive file as a virtual directory, so its entries can be listed and
        // copied.
        TFile archiveDirectory = new TFile( archive );
        
        //
        // Do we want to use the root
        //
        if( parameters.get("useRoot") != null && parameters.get("useRoot").equals("false"))
        {
            // With useRoot=false and exactly one top-level entry, such as app-1.0/, the contents
            // of app-1.0 go straight into the output directory. With any other entry count, or
            // when useRoot is absent or set to another value, the archive root is kept.
            String[] list = archiveDirectory.list();
            if ( list.length == 1 ) {
                //
                // There is only one top parent directory, so lets unpack that
                // dir
                //
                archiveDirectory = new TFile( archive, list[0] );
            }
        }
        
        //
        // Pull out dirs from the action parameters
        //
        String dirsParameter = parameters.get( "dirs" );
        TFile target = new TFile( outputDirectory );
        if ( dirsParameter == null )
        {
            try
            {
                unpack( archiveDirectory, target );
            }
            catch ( IOException e )
            {
                // executeOn cannot throw checked exceptions, so the I/O failure is rethrown
                // unchecked, which stops the whole assembly.
                throw new RuntimeException( e );
            }
        }
        else
        {
            // dirs="bin,lib" copies each named entry onto the same target, resolving each name
            // relative to the possibly stripped root. A failure on one entry aborts the entries
            // after it.
            for ( String dir : StringUtils.split( dirsParameter, "," ) )
            {
                try
                {
                    unpack( new TFile( archiveDirectory, dir ), target );
                }
                catch ( IOException e )
                {
                    throw new RuntimeException( e );
                }
            }
        }
    }

    private void unpack( TFile source, TFile target )
        throws IOException
    {
        // The NULL detectors stop archives nested inside the source, such as jars, from being
        // expanded, so they are copied as plain files. The copy is recursive and preserves file
        // attributes.
        TFile.cp_rp( source, target, TArchiveDetector.NULL, TArchiveDetector.NULL );
    }
}
