/*
 * A command-line tool that assembles a runtime directory whose lib file set holds the given
 * coordinates, using an injector built by Sisu index scanning. It then prints the assembly and a
 * sorted list of every file and directory under the output directory.
 */
package com.telralix.provisio.example;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.telralix.provisio.Action;
import com.telralix.provisio.FileSet;
import com.telralix.provisio.assembly.DefaultRuntimeAssembler;
import com.telralix.provisio.assembly.model.RuntimeAssembly;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.codehaus.plexus.util.FileUtils;
import org.eclipse.sisu.space.BeanScanning;
import org.eclipse.sisu.space.SpaceModule;
import org.eclipse.sisu.space.URLClassSpace;
import org.eclipse.sisu.wire.WireModule;

/**
 * Assembles a runtime directory with a lib folder of the given artifacts and their dependencies,
 * resolved from the local repository, and prints what it wrote.
 */
public class AssembleRuntime
{
    public static void main( String[] args )
        throws Exception
    {
        // It needs an output directory and at least one coordinate; otherwise it prints usage and
        // exits with status 1.
        if ( args.length < 2 )
        {
            System.err.println( "usage: AssembleRuntime <outputDirectory> <groupId:artifactId:version>..." );
            System.exit( 1 );
        }
        RuntimeAssembly assembly = new RuntimeAssembly();
        assembly.setDirectory( new File( args[0] ).getAbsoluteFile() );
        assembly.addAction( new Action( "mkdirs" ) );
        FileSet lib = new FileSet( "lib" );
        // Every argument after the first becomes an artifact of the lib set.
        lib.setArtifacts( Arrays.asList( args ).subList( 1, args.length ) );
        assembly.addFileSet( lib );

        URLClassSpace space = new URLClassSpace( AssembleRuntime.class.getClassLoader() );
        Injector injector = Guice.createInjector( new WireModule( new SpaceModule( space, BeanScanning.INDEX ) ) );
        injector.getInstance( DefaultRuntimeAssembler.class ).assemble( assembly );

        System.out.println( assembly );
        System.out.println( "wrote:" );
        // Names are relative to the assembly directory and cover both files and directories.
        // Sorting keeps the listing stable from run to run.
        List<String> files =
            FileUtils.getFileAndDirectoryNames( assembly.getDirectory(), "*/**", null, false, true, true, true );
        Collections.sort( files );
        for ( String file : files )
        {
            System.out.println( "  " + file );
        }
    }
}
