/*
 * Models a tree of output directories, each holding artifacts keyed by group:artifact, exclude
 * strings, actions, and child sets keyed by directory name. addFileSet attaches a child: it points
 * the child back at this node and copies down this node's excludes. Because the copy happens only
 * then, excludes must be on the parent before its children are added. resolvedArtifacts and
 * actualOutputDirectory start null and change only through their setters.
 */
package com.telralix.provisio;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileSet
{

    private FileSet parent;

    private String outputDirectory;

    private File actualOutputDirectory;

    /**
     * LinkedHashMap keeps insertion order, so getFileSets lists children in the order they were
     * added. A later child with the same directory replaces the earlier one but keeps its
     * position.
     */
    private Map<String, FileSet> children;

    private List<String> excludes;

    /**
     * Keyed by getGA, so two versions of the same group:artifact cannot coexist; the last one
     * added wins.
     */
    private Map<String, ProvisoArtifact> artifacts;
    
    /**
     * Stays null until setResolvedArtifacts is called, because the constructor does not create it.
     */
    private Map<String, ProvisoArtifact> resolvedArtifacts;

    private List<Action> actions;

    /**
     * Leaves the directory null; if such a set is added as a child, it is stored under a null key.
     */
    public FileSet()
    {
        this( null );
    }

    public FileSet( String outputDirectory )
    {
        this( outputDirectory, null );
    }

    public FileSet( String outputDirectory, FileSet parent )
    {
        this.outputDirectory = outputDirectory;
        this.parent = parent;
        this.excludes = new ArrayList<String>();
        this.children = new LinkedHashMap<String, FileSet>();
        this.artifacts = new LinkedHashMap<String, ProvisoArtifact>();
        this.actions = new ArrayList<Action>();
    }

    public FileSet getParent()
    {
        return parent;
    }

    public Map<String, ProvisoArtifact> getArtifacts()
    {
        return artifacts;
    }

    public void addArtifact( ProvisoArtifact artifact )
    {
        artifacts.put( artifact.getGA(), artifact );
    }

    /**
     * Each string is parsed into a ProvisoArtifact. A later coordinate with the same
     * group:artifact overwrites an earlier one.
     */
    public void setArtifacts( List<String> artifacts )
    {
        for ( String coordinate : artifacts )
        {
            addArtifact( coordinate );
        }
    }

    public void addArtifact( String coordinate )
    {
        addArtifact( new ProvisoArtifact( coordinate ) );
    }

    public String getDirectory()
    {
        return outputDirectory;
    }

    public void setDirectory( String outputDirectory )
    {
        this.outputDirectory = outputDirectory;
    }

    public List<FileSet> getFileSets()
    {
        // Returns a new list, so adding to or removing from it does not change this set's
        // children.
        return new ArrayList<FileSet>( children.values() );
    }

    public void setFileSets( List<FileSet> fileSets )
    {
        for ( FileSet child : fileSets )
        {
            addFileSet( child );
        }
    }

    public void addFileSet( FileSet child )
    {
        child.setParent( this );

        // An exclude whose text equals a group:artifact key that the child lists itself is not
        // copied, which lets a child keep an artifact its parent excludes. Example: the parent
        // excludes "org.x:lib" and the child lists org.x:lib, so the child gets no such exclude.
        for ( String exclude : getExcludes() )
        {
            if ( ! child.getArtifacts().containsKey( exclude ) )
                child.addExclude( exclude );
        }

        // The child is keyed by its directory at this moment; calling setDirectory on it later
        // does not rekey it.
        children.put( child.getDirectory(), child );
    }

    public void setParent( FileSet parent )
    {
        this.parent = parent;
    }

    public List<String> getExcludes()
    {
        return excludes;
    }

    /**
     * Stores the list by reference. A null list makes addExclude and addFileSet throw a
     * NullPointerException.
     */
    public void setExcludes( List<String> excludes )
    {
        this.excludes = excludes;
    }

    public void addExclude( String exclude )
    {
        this.excludes.add( exclude );
    }

    public Map<String, ProvisoArtifact> getResolvedArtifacts()
    {
        return resolvedArtifacts;
    }

    public void setResolvedArtifacts(Map<String, ProvisoArtifact> resolvedArtifacts )
    {
        this.resolvedArtifacts = resolvedArtifacts;
    }

    @Override
    public String toString()
    {
        return this.outputDirectory;
    }


    public void addAction( Action action )
    {
        this.actions.add( action );
    }

    public List<Action> getActions()
    {
        return this.actions;
    }

    public FileSet getFileSet( String name )
    {
        return children.get( name );
    }

    public File getActualOutputDirectory()
    {
        return actualOutputDirectory;
    }

    public void setActualOutputDirectory( File actualOutputDirectory )
    {
        this.actualOutputDirectory = actualOutputDirectory;
    }
}
