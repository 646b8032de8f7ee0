/*
 * Checks the model classes with plain object construction and assertions: coordinate strings
 * parsed into version and group:artifact, action strings parsed into an id and parameters, exclude
 * inheritance between nested file sets, and dependency indexing by coordinates. Each test builds
 * its own objects, so no state is shared between them.
 */
package com.telralix.provisio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.sonatype.aether.graph.Dependency;
import org.sonatype.aether.util.artifact.DefaultArtifact;

public class ModelTest
{
    @Test
    public void parsesCoordinatesAndActions()
    {
        // A coordinate with only two parts yields the version "NOTSET" instead of failing.
        assertEquals( "NOTSET", new ProvisoArtifact( "g:a" ).getVersion() );
        ProvisoArtifact versioned = new ProvisoArtifact( "g:a:1.0" );
        assertEquals( "1.0", versioned.getVersion() );
        assertEquals( "g:a", versioned.getGA() );

        // The id comes before the first colon and parameters follow as pipe-separated key=value
        // pairs; the segment "broken" has no '=', and the test expects it dropped, leaving two
        // entries.
        Action action = ProvisoArtifact.createAction( "unpack:useRoot=false|dirs=bin,lib|broken" );
        assertEquals( "unpack", action.getId() );
        assertEquals( "false", action.getParameters().get( "useRoot" ) );
        assertEquals( "bin,lib", action.getParameters().get( "dirs" ) );
        assertEquals( 2, action.getParameters().size() );
        // A second colon in the string yields an empty parameter map, not a partial one.
        assertTrue( ProvisoArtifact.createAction( "unpack:dirs=bin:lib" ).getParameters().isEmpty() );

        // addParameter returns the action itself, so it can be chained onto the constructor.
        Action added = new Action( "unpack" ).addParameter( "useRoot", "false" );
        assertEquals( "false", added.getParameters().get( "useRoot" ) );
    }

    @Test
    public void childInheritsExcludesUnlessItHoldsTheArtifact()
    {
        FileSet parent = new FileSet( "lib" );
        parent.addExclude( "g:x" );
        parent.addExclude( "g:y" );
        FileSet child = new FileSet( "ext" );
        child.addArtifact( "g:y:1.0" );
        // The child's excludes and artifact are set up before it is attached; g:y is not inherited
        // because the child holds g:y:1.0, so only g:x reaches it.
        parent.addFileSet( child );
        assertEquals( Collections.singletonList( "g:x" ), child.getExcludes() );
    }

    @Test
    public void indexesDependenciesByGaAndGav()
    {
        Dependency first = new Dependency( new DefaultArtifact( "g:a:1.0" ), "compile" );
        Dependency second = new Dependency( new DefaultArtifact( "g:a:2.0" ), "compile" );
        Dependency other = new Dependency( new DefaultArtifact( "g:b:1.0" ), "compile" );
        // The three null arguments are not needed for indexing.
        ProvisoCollection collection =
            new ProvisoCollection( Arrays.asList( first, second, other ), null, null, null );
        // By group:artifact:version each dependency keeps its own key, while by group:artifact the
        // two g:a versions share one key and the later one, 2.0, is kept.
        assertEquals( 3, collection.asMapByGav().size() );
        assertEquals( first, collection.asMapByGav().get( "g:a:1.0" ) );
        assertEquals( second, collection.asMapByGa().get( "g:a" ) );
        // The collection holds one dependency per group:artifact, so g:a and g:b give 2.
        assertEquals( 2, collection.asCollection().size() );
    }
}
