/*
 * Indexes dependencies two ways, by group:artifact:version and by group:artifact, and keeps the
 * excludes, CollectRequest and context they came with. The other constructor instead indexes plain
 * artifacts by group:artifact for a FileSet. It leaves the dependency maps, excludes and
 * collectRequest null, so asMapByGav, asMapByGa and asCollection are usable only on instances
 * built from dependencies. The static gaOf and gavOf helpers build the keys.
 */
package com.telralix.provisio;

import com.telralix.provisio.spi.ProvisioningContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sonatype.aether.artifact.Artifact;
import org.sonatype.aether.collection.CollectRequest;
import org.sonatype.aether.graph.Dependency;

public class ProvisoCollection
{
    private FileSet fileSet;

    private Map<String, Dependency> dependencyMapKeyedByGav;

    private Map<String, Dependency> dependencyMapKeyedByGa;

    private Map<String, Artifact> artifactMapKeyedByGa;

    private List<String> excludes;

    public CollectRequest collectRequest;
    public ProvisioningContext context;

    /**
     * Sets only fileSet and the artifact map. The context argument is not stored here, and a later
     * artifact with the same group:artifact replaces an earlier one.
     */
    public ProvisoCollection( FileSet fileSet, List<Artifact> artifacts, ProvisioningContext context )
    {
        this.fileSet = fileSet;
        artifactMapKeyedByGa = new HashMap<String, Artifact>();
        for ( Artifact artifact : artifacts )
        {
            artifactMapKeyedByGa.put( gaOf( artifact ), artifact );
        }
    }

    public ProvisoCollection( List<Dependency> dependencies, List<String> excludes, CollectRequest collectRequest,
                              ProvisioningContext context )
    {
        this.excludes = excludes;
        this.collectRequest = collectRequest;
        this.context = context;
        dependencyMapKeyedByGav = new HashMap<String, Dependency>();
        dependencyMapKeyedByGa = new HashMap<String, Dependency>();

        // Example: a:b:1.0 and a:b:2.0 both stay in the GAV map, but the GA map keeps only a:b
        // mapped to the 2.0 dependency.
        for ( Dependency d : dependencies )
        {
            dependencyMapKeyedByGav.put( gavOf( d ), d );
            dependencyMapKeyedByGa.put( gaOf( d ), d );
        }
    }

    public Map<String, Dependency> asMapByGav()
    {
        return dependencyMapKeyedByGav;
    }

    public Map<String, Dependency> asMapByGa()
    {
        return dependencyMapKeyedByGa;
    }

    /**
     * Read from the group:artifact map, so only the last version of each group:artifact appears.
     * The result is the map's live values view, not a copy.
     */
    public Collection<Dependency> asCollection()
    {
        return dependencyMapKeyedByGa.values();
    }

    public static String gaOf( Artifact artifact )
    {
        return artifact.getGroupId() + ":" + artifact.getArtifactId();
    }

    public static String gaOf( Dependency d )
    {
        return d.getArtifact().getGroupId() + ":" + d.getArtifact().getArtifactId();
    }

    public static String gavOf( Dependency d )
    {
        return d.getArtifact().getGroupId() + ":" + d.getArtifact().getArtifactId() + ":"
            + d.getArtifact().getVersion();
    }

    public List<String> getExcludes()
    {
        return excludes;
    }

}
