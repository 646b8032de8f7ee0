/*
 * Builds a throwaway Maven-layout repository, describes a runtime assembly in code, runs the
 * assembler that a Sisu-wired Guice injector supplies, and checks the directory tree and file
 * modes it leaves behind. deploy writes each artifact's pom and a placeholder file holding the
 * artifactId. archive then turns a placeholder into a real archive through TrueZIP. The assertions
 * pin down how nested file sets, a version map, transitive dependencies and the mkdirs, unpack and
 * executable actions are expected to shape the output.
 */
package com.telralix.provisio.assembly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.telralix.provisio.Action;
import com.telralix.provisio.FileSet;
import com.telralix.provisio.ProvisioningRequest;
import com.telralix.provisio.ProvisoArtifact;
import com.telralix.provisio.assembly.model.RuntimeAssembly;
import com.telralix.provisio.util.DefaultIO;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileWriter;
import de.schlichtherle.truezip.file.TVFS;

import java.io.File;
import java.io.Writer;
import java.util.Collections;
import java.util.Properties;

import org.eclipse.sisu.space.BeanScanning;
import org.eclipse.sisu.space.SpaceModule;
import org.eclipse.sisu.space.URLClassSpace;
import org.eclipse.sisu.wire.WireModule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultRuntimeAssemblerTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final DefaultIO io = new DefaultIO();

    @Test
    public void assemblesTheWholeTree()
        throws Exception
    {
        File repository = temp.newFolder( "repository" );
        // a and c both depend on b, so b enters the assembly only as a transitive dependency.
        deploy( repository, "a", "jar", "b" );
        deploy( repository, "b", "jar", null );
        deploy( repository, "c", "jar", "b" );
        // archive overwrites the zip and tar.gz placeholders with real entries before anything
        // resolves them.
        File dist = deploy( repository, "dist", "zip", null );
        archive( dist, "dist-1.0/bin/wrapper", "dist-1.0/bin/wrapper.conf", "dist-1.0/lib/native.so",
                 "dist-1.0/doc/readme.txt" );
        archive( deploy( repository, "tarball", "tar.gz", null ), "top/etc/config.txt" );

        RuntimeAssembly assembly = new RuntimeAssembly();
        File out = new File( temp.getRoot(), "runtime" );
        assembly.setDirectory( out );
        assembly.addAction( new Action( "mkdirs" ) );
        // g:a is listed below without a version, and this map is where its 1.0 comes from.
        assembly.addVersionMap( Collections.singletonMap( "g:a", "1.0" ) );
        FileSet lib = new FileSet( "lib" );
        lib.addArtifact( "g:a" );
        FileSet ext = new FileSet( "ext" );
        ext.addArtifact( "g:c:1.0" );
        // ext is nested inside lib. The assertions expect c under lib/ext and b only under lib,
        // even though c also depends on b.
        lib.addFileSet( ext );
        assembly.addFileSet( lib );
        FileSet natives = new FileSet( "native" );
        // With useRoot false and dirs bin,lib, the assertions expect the bin and lib entries of
        // dist-1.0 flattened straight into native, with doc/readme.txt left out.
        Action unpackBinAndLib = new Action( "unpack" ).addParameter( "useRoot", "false" );
        unpackBinAndLib.addParameter( "dirs", "bin,lib" );
        natives.addArtifact( new ProvisoArtifact( "g:dist:zip:1.0" ).addAction( unpackBinAndLib ) );
        // Unpacked without parameters, the tarball keeps its full entry path, so its file lands at
        // native/top/etc/config.txt.
        natives.addArtifact( new ProvisoArtifact( "g:tarball:tar.gz:1.0" ).addAction( new Action( "unpack" ) ) );
        // This is a set-level action. The assertions expect wrapper and native.so to become
        // executable and wrapper.conf not to.
        natives.addAction( new Action( "executable" ) );
        assembly.addFileSet( natives );

        Properties properties = new Properties();
        // localRepository is the key DefaultProvisioner.context reads for its local repository, so
        // resolution uses the temporary repository.
        properties.setProperty( "localRepository", repository.getPath() );
        URLClassSpace space = new URLClassSpace( getClass().getClassLoader() );
        Injector injector = Guice.createInjector( new WireModule( new SpaceModule( space, BeanScanning.INDEX ) ) );
        RuntimeAssembler assembler = injector.getInstance( DefaultRuntimeAssembler.class );
        ProvisioningRequest request = new ProvisioningRequest().setProperties( properties ).setOutputDirectory( out );
        ProvisioningResult result = assembler.assemble( assembly, request );

        // The assembly's toString lists the directory, then each file set followed by its
        // artifacts, with nested sets indented further.
        assertEquals( "directory: " + out + "\n  lib\n  g:a\n    ext\n    g:c\n  native\n  g:dist\n  g:tarball",
                      result.getAssembly().toString() );
        assertTrue( new File( out, "var/log" ).isDirectory() );
        assertTrue( new File( out, "var/tmp" ).isDirectory() );
        // deploy writes the artifactId as the jar's content, so reading back "a" shows the jar was
        // copied unchanged.
        assertEquals( "a", io.read( new File( out, "lib/a-1.0.jar" ), "UTF-8" ) );
        assertTrue( new File( out, "lib/b-1.0.jar" ).isFile() );
        assertTrue( new File( out, "lib/ext/c-1.0.jar" ).isFile() );
        assertFalse( new File( out, "lib/ext/b-1.0.jar" ).exists() );
        assertTrue( new File( out, "native/wrapper" ).canExecute() );
        assertTrue( new File( out, "native/native.so" ).canExecute() );
        assertFalse( new File( out, "native/wrapper.conf" ).canExecute() );
        assertFalse( new File( out, "native/readme.txt" ).exists() );
        assertEquals( "top/etc/config.txt", io.read( new File( out, "native/top/etc/config.txt" ), "UTF-8" ) );
    }

    /**
     * Writes g:artifactId:1.0 with the given extension, and a dependency when one is named, in the
     * Maven layout, and returns the artifact's file.
     */
    private File deploy( File repository, String artifactId, String extension, String dependency )
    {
        // Follows the Maven layout of groupId g, then artifactId, then version 1.0. The pom's
        // packaging is set to the file extension.
        File dir = new File( repository, "g/" + artifactId + "/1.0" );
        io.write( new File( dir, artifactId + "-1.0.pom" ),
                  "<project><modelVersion>4.0.0</modelVersion><groupId>g</groupId><artifactId>" + artifactId
                      + "</artifactId><version>1.0</version><packaging>" + extension + "</packaging>"
                      + ( dependency == null ? "" : "<dependencies><dependency><groupId>g</groupId><artifactId>"
                          + dependency + "</artifactId><version>1.0</version></dependency></dependencies>" )
                      + "</project>", "UTF-8" );
        File file = new File( dir, artifactId + "-1.0." + extension );
        io.write( file, artifactId, "UTF-8" );
        return file;
    }

    /**
     * Each entry's content is its own path, which the config.txt assertion reads back. The
     * placeholder is deleted first so the archive is built from the entries alone. TVFS.umount
     * then writes the archive out to disk before the assembler opens it.
     */
    private void archive( File archive, String... entries )
        throws Exception
    {
        archive.delete();
        for ( String entry : entries )
        {
            Writer writer = new TFileWriter( new TFile( archive, entry ) );
            writer.write( entry );
            writer.close();
        }
        TVFS.umount();
    }
}
