/*
 * A mutable model of one assembly: its output directory, its top-level file sets keyed by
 * directory, a version map and its assembly-level actions. DefaultRuntimeAssembler reads this
 * model and writes resolved state back into the file sets. toString renders the tree with deeper
 * indentation for each nesting level.
 */
package com.telralix.provisio.assembly.model;

import com.telralix.provisio.Action;
import com.telralix.provisio.FileSet;
import com.telralix.provisio.ProvisoArtifact;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RuntimeAssembly
{
    private File outputDirectory;

    /**
     * Insertion order is kept. Adding a second file set with the same directory replaces the first
     * one but keeps the first one's position.
     */
    private Map<String, FileSet> fileSetMap;

    /**
     * Remains null until addVersionMap is called; each call replaces the previous map instead of
     * merging into it.
     */
    private Map<String, String> versionMap;

    private ArrayList<Action> actions = new ArrayList<Action>();

    public RuntimeAssembly()
    {
        fileSetMap = new LinkedHashMap<String, FileSet>();
    }

    public File getDirectory()
    {
        return outputDirectory;
    }

    public void setDirectory( File outputDirectory )
    {
        this.outputDirectory = outputDirectory;
    }

    /**
     * Returns a fresh list, so adding to it or removing from it does not change the assembly.
     */
    public List<FileSet> getFileSets()
    {
        return new ArrayList<FileSet>( fileSetMap.values() );
    }

    /**
     * Adds to the existing file sets rather than replacing them; each set still goes through the
     * directory-keyed replacement.
     */
    public void setFileSets( List<FileSet> fileSets )
    {
        for ( FileSet fs : fileSets )
        {
            addFileSet( fs );
        }
    }

    public void addFileSet( FileSet fileSet )
    {
        fileSetMap.put( fileSet.getDirectory(), fileSet );
    }

    public FileSet getFileSet( String directory )
    {
        return fileSetMap.get( directory );
    }

    public Map<String, String> getVersionMap()
    {
        return versionMap;
    }

    public void addVersionMap( Map<String, String> versionMap )
    {
        this.versionMap = versionMap;
    }

    public void addAction( Action action )
    {
        actions.add( action );
    }

    /**
     * Returns the live list, so callers that change it change the actions the assembler will run.
     */
    public List<Action> getActions()
    {
        return actions;
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( "directory: " ).append( outputDirectory );
        if ( fileSetMap != null )
        {
            for ( FileSet fs : fileSetMap.values() )
            {
                toStringFileSet( sb, "  ", fs );
            }
        }
        return sb.toString();
    }

    /**
     * Lists the declared artifacts, not the resolved ones, at the file set's own indent. Each
     * child file set is indented by two more spaces.
     */
    private void toStringFileSet( StringBuffer sb, String indent, FileSet fs )
    {
        sb.append( "\n" );
        sb.append( indent );
        sb.append( fs.getDirectory() );
        //
        // Show artifacts
        //
        if ( fs.getArtifacts() != null )
        {
            for ( ProvisoArtifact artifact : fs.getArtifacts().values() )
            {
                sb.append( "\n" ).append( indent ).append( artifact.getCoordinate() );
            }
        }
        //
        // Show file sets
        //
        if ( fs.getFileSets() != null )
        {
            for ( FileSet fileSet : fs.getFileSets() )
            {
                toStringFileSet( sb, indent + "  ", fileSet );
            }
        }
    }
}
