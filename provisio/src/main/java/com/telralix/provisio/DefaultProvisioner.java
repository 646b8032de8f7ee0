/*
 * Turns a ProvisioningRequest into a ProvisioningContext carrying the Aether repository system, a
 * session on the local repository and the remote repositories read from the configuration.
 * resolveFileSet fills missing versions from a version map and resolves with runtime dependencies.
 * resolve and resolveTransitively copy artifacts into the output directory. provision runs every
 * injected task's preStart in prerequisite order, starts one Jetty server per port for the
 * context's web apps, then runs postStart; dispose mirrors this in reverse. The port-to-server map
 * travels from start to stop as context data under the SERVERS key.
 */
package com.telralix.provisio;

import com.telralix.provisio.spi.ProvisioningConfiguration;
import com.telralix.provisio.spi.ProvisioningContext;
import com.telralix.provisio.spi.ProvisioningException;
import com.telralix.provisio.spi.ProvisioningTask;
import com.telralix.provisio.spi.WebApp;
import com.telralix.provisio.util.IO;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.repository.internal.DefaultServiceLocator;
import org.apache.maven.repository.internal.MavenRepositorySystemSession;
import org.codehaus.plexus.util.StringUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.sonatype.aether.RepositorySystem;
import org.sonatype.aether.RepositorySystemSession;
import org.sonatype.aether.artifact.Artifact;
import org.sonatype.aether.collection.CollectRequest;
import org.sonatype.aether.connector.async.AsyncRepositoryConnectorFactory;
import org.sonatype.aether.connector.file.FileRepositoryConnectorFactory;
import org.sonatype.aether.graph.Dependency;
import org.sonatype.aether.repository.LocalRepository;
import org.sonatype.aether.repository.RemoteRepository;
import org.sonatype.aether.resolution.ArtifactRequest;
import org.sonatype.aether.resolution.ArtifactResolutionException;
import org.sonatype.aether.resolution.ArtifactResult;
import org.sonatype.aether.resolution.DependencyRequest;
import org.sonatype.aether.resolution.DependencyResolutionException;
import org.sonatype.aether.resolution.DependencyResult;
import org.sonatype.aether.spi.connector.RepositoryConnectorFactory;
import org.sonatype.aether.util.artifact.DefaultArtifact;
import org.sonatype.aether.util.artifact.JavaScopes;
import org.sonatype.aether.util.filter.DependencyFilterUtils;

/**
 * Resolves artifacts with Aether from the local repository and the remote repositories that the
 * configuration names, runs the provisioning tasks around the start and stop of the web apps, and
 * serves each web app with an embedded Jetty, one server per port.
 */
@Named
@Singleton
public class DefaultProvisioner
    implements Provisioner
{
    /**
     * Context data key for the port-to-server map. The class-name prefix keeps it apart from keys
     * that other code may store.
     */
    private static final String SERVERS = DefaultProvisioner.class.getName() + ".servers";

    /**
     * One repository system per provisioner instance, shared by every context it creates.
     */
    private final RepositorySystem repositorySystem = newRepositorySystem();

    /**
     * Every ProvisioningTask bean the injector supplies, in the injector's order. orderedTasks
     * imposes the prerequisite order on top of it.
     */
    @Inject
    private List<ProvisioningTask> tasks;

    @Inject
    private IO io;

    public ProvisioningContext provision( ProvisioningRequest request )
    {
        ProvisioningContext context = context( request );
        // Computed once so preStart and postStart see the same order.
        List<ProvisioningTask> orderedTasks = orderedTasks();
        for ( ProvisioningTask task : orderedTasks )
        {
            task.preStart( context );
        }
        // Runs after every preStart, so web apps that tasks add to the context during preStart are
        // started here.
        startWebApps( context );
        for ( ProvisioningTask task : orderedTasks )
        {
            task.postStart( context );
        }
        return context;
    }

    public void dispose( ProvisioningContext context )
    {
        List<ProvisioningTask> reversedTasks = orderedTasks();
        // orderedTasks builds a fresh list on each call, so reversing it in place affects nothing
        // else. Tasks stop in the opposite order to the one they started in.
        Collections.reverse( reversedTasks );
        for ( ProvisioningTask task : reversedTasks )
        {
            task.preStop( context );
        }
        stopWebApps( context );
        for ( ProvisioningTask task : reversedTasks )
        {
            task.postStop( context );
        }
    }

    public ProvisioningContext context( ProvisioningRequest request )
    {
        ProvisioningContext context =
            new ProvisioningContext( request.getOutputDirectory(),
                                     new ProvisioningConfiguration( request.getProperties() ) );
        context.setProvisioner( this );
        context.setRepositorySystem( repositorySystem );

        // Defaults to ${user.home}/.m2/repository when localRepository is unset. The value passes
        // through context.resolvePath before use.
        File localRepository =
            context.resolvePath( context.getConfiguration().get( "${user.home}/.m2/repository", "localRepository" ) );
        context.setLocalRepository( localRepository.getPath() );

        List<RemoteRepository> remoteRepositories = new ArrayList<RemoteRepository>();
        // remoteRepositories is comma-separated and defaults to empty, which yields no remote
        // repositories. Each URL is trimmed and given an id by position: remote0, remote1 and so
        // on.
        for ( String url : StringUtils.split( context.getConfiguration().get( "", "remoteRepositories" ), "," ) )
        {
            remoteRepositories.add( new RemoteRepository( "remote" + remoteRepositories.size(), "default",
                                                          url.trim() ) );
        }
        context.setRemoteRepositories( remoteRepositories );

        MavenRepositorySystemSession session = new MavenRepositorySystemSession();
        LocalRepository repository = new LocalRepository( localRepository );
        // The session's local repository manager works on the resolved local path, which is where
        // resolved artifacts are stored.
        session.setLocalRepositoryManager( repositorySystem.newLocalRepositoryManager( repository ) );
        context.setRepositorySystemSession( session );
        return context;
    }

    public Map<String, ProvisoArtifact> resolveFileSet( FileSet fileSet, Map<String, String> versionMap,
                                                       ProvisioningContext context )
    {
        Map<String, ProvisoArtifact> artifacts = new LinkedHashMap<String, ProvisoArtifact>();
        for ( ProvisoArtifact artifact : fileSet.getArtifacts().values() )
        {
            // An artifact whose version is NOTSET takes its version from versionMap, looked up by
            // groupId:artifactId. A null map or a missing entry fails with that GA in the message.
            if ( "NOTSET".equals( artifact.getVersion() ) )
            {
                String version = versionMap != null ? versionMap.get( artifact.getGA() ) : null;
                if ( version == null )
                {
                    throw new ProvisioningException( "No version is set for " + artifact.getGA() );
                }
                // Keeps the object that setVersion returns rather than the old reference.
                artifact = (ProvisoArtifact) artifact.setVersion( version );
            }
            // Keyed by GA, so a repeated GA replaces the earlier artifact while keeping its
            // position.
            artifacts.put( artifact.getGA(), artifact );
        }

        Map<String, ProvisoArtifact> resolved = new LinkedHashMap<String, ProvisoArtifact>();
        // With no artifacts there is nothing to resolve, so no request is sent.
        if ( artifacts.isEmpty() )
        {
            return resolved;
        }
        for ( Artifact artifact : resolveWithDependencies( artifacts.values(), context ) )
        {
            String ga = ProvisoCollection.gaOf( artifact );
            // Excludes are tested against each GA in the flat resolved list. An excluded artifact
            // is dropped, but any dependencies it brought in are kept.
            if ( !fileSet.getExcludes().contains( ga ) )
            {
                // The set's own artifacts keep their actions; the dependencies they bring get the default.
                ProvisoArtifact own = artifacts.get( ga );
                resolved.put( ga, own != null ? (ProvisoArtifact) own.setFile( artifact.getFile() )
                                : new ProvisoArtifact( artifact ) );
            }
        }
        return resolved;
    }

    public void resolve( String coordinates, ProvisioningContext context )
    {
        // Coordinates use Aether's groupId:artifactId[:extension[:classifier]]:version form. Only
        // this artifact is resolved, without its dependencies.
        ArtifactRequest request =
            new ArtifactRequest( new DefaultArtifact( coordinates ), context.getRemoteRepositories(), null );
        try
        {
            ArtifactResult result =
                context.getRepositorySystem().resolveArtifact( context.getRepositorySystemSession(), request );
            copyToOutputDirectory( result.getArtifact(), context );
        }
        catch ( ArtifactResolutionException e )
        {
            // Aether's checked failure becomes the unchecked ProvisioningException with the same
            // message.
            throw new ProvisioningException( e.getMessage() );
        }
    }

    public void resolveTransitively( String coordinates, ProvisioningContext context )
    {
        // The coordinates become the single root, and the artifact plus all its runtime
        // dependencies are copied.
        List<Artifact> artifact = Collections.<Artifact> singletonList( new DefaultArtifact( coordinates ) );
        for ( Artifact resolved : resolveWithDependencies( artifact, context ) )
        {
            copyToOutputDirectory( resolved, context );
        }
    }

    private void copyToOutputDirectory( Artifact artifact, ProvisioningContext context )
    {
        // The copy keeps the artifact's file name directly under the output directory. The layout
        // is therefore flat, and equal file names share one target.
        io.copy( artifact.getFile(), new File( context.getOutputDirectory(), artifact.getFile().getName() ) );
    }

    /**
     * Resolves the artifacts and their runtime dependencies, transitively.
     */
    private List<Artifact> resolveWithDependencies( Collection<? extends Artifact> artifacts,
                                                    ProvisioningContext context )
    {
        // Each artifact becomes a root dependency in runtime scope. The runtime classpath filter
        // keeps only resolved artifacts whose scope belongs on the runtime classpath, so
        // test-scoped dependencies, for example, are left out.
        CollectRequest collectRequest = new CollectRequest();
        for ( Artifact artifact : artifacts )
        {
            collectRequest.addDependency( new Dependency( artifact, JavaScopes.RUNTIME ) );
        }
        // With no remote repositories, only artifacts already in the local repository can resolve.
        collectRequest.setRepositories( context.getRemoteRepositories() );
        DependencyRequest request =
            new DependencyRequest( collectRequest, DependencyFilterUtils.classpathFilter( JavaScopes.RUNTIME ) );
        try
        {
            List<Artifact> resolved = new ArrayList<Artifact>();
            RepositorySystemSession session = context.getRepositorySystemSession();
            DependencyResult result = context.getRepositorySystem().resolveDependencies( session, request );
            // One entry per resolved artifact, in the order Aether returns them. A file set's own
            // artifacts and their dependencies are not told apart here.
            for ( ArtifactResult artifactResult : result.getArtifactResults() )
            {
                resolved.add( artifactResult.getArtifact() );
            }
            return resolved;
        }
        catch ( DependencyResolutionException e )
        {
            throw new ProvisioningException( e.getMessage() );
        }
    }

    /**
     * Each task comes after the tasks its prerequisites name.
     */
    private List<ProvisioningTask> orderedTasks()
    {
        // Keyed by id, so two tasks with the same id leave only the later one, at the first one's
        // position.
        Map<String, ProvisioningTask> tasksById = new LinkedHashMap<String, ProvisioningTask>();
        for ( ProvisioningTask task : tasks )
        {
            tasksById.put( task.getId(), task );
        }
        List<ProvisioningTask> ordered = new ArrayList<ProvisioningTask>();
        // Depth-first, so each task is placed after its prerequisites. Example: visiting after
        // (which needs before) ahead of before places before, then after. The later visit to
        // before is skipped, giving [before, after].
        for ( ProvisioningTask task : tasksById.values() )
        {
            addAfterPrerequisites( task, tasksById, ordered );
        }
        return ordered;
    }

    private void addAfterPrerequisites( ProvisioningTask task, Map<String, ProvisioningTask> tasksById,
                                        List<ProvisioningTask> ordered )
    {
        // A task already placed, either by an earlier visit or as another task's prerequisite, is
        // not added twice.
        if ( ordered.contains( task ) )
        {
            return;
        }
        for ( String id : task.getPrerequisites() )
        {
            ProvisioningTask prerequisite = tasksById.get( id );
            if ( prerequisite == null )
            {
                // A prerequisite id with no matching task is an error. It is raised before any
                // task hook runs, because provision and dispose order the tasks first.
                throw new ProvisioningException( "Task " + task.getId() + " requires unknown task " + id );
            }
            addAfterPrerequisites( prerequisite, tasksById, ordered );
        }
        ordered.add( task );
    }

    private void startWebApps( ProvisioningContext context )
    {
        // One Server per port, kept in first-seen order. Apps sharing a port get separate contexts
        // inside the same ContextHandlerCollection.
        Map<Integer, Server> servers = new LinkedHashMap<Integer, Server>();
        for ( WebApp webApp : context.getWebApps() )
        {
            Server server = servers.get( webApp.getPort() );
            if ( server == null )
            {
                server = new Server( webApp.getPort() );
                server.setHandler( new ContextHandlerCollection() );
                servers.put( webApp.getPort(), server );
            }
            // The war path is made absolute, and webApp.getContext() becomes the context path.
            WebAppContext webAppContext = new WebAppContext( webApp.getWar().getAbsolutePath(), webApp.getContext() );
            ( (ContextHandlerCollection) server.getHandler() ).addHandler( webAppContext );
            for ( Map.Entry<String, String> property : webApp.getSystemProperties().entrySet() )
            {
                // These properties are set for the whole JVM before any server starts. stopWebApps
                // does not unset them.
                System.setProperty( property.getKey(), property.getValue() );
            }
        }
        // Stored before the servers start, so the map is already on the context if a start fails
        // partway.
        context.setData( SERVERS, servers );
        try
        {
            for ( Server server : servers.values() )
            {
                // Servers start in port order of first appearance. The first failure ends the loop
                // and is rethrown as ProvisioningException.
                server.start();
            }
        }
        catch ( Exception e )
        {
            throw new ProvisioningException( e.getMessage() );
        }
    }

    private void stopWebApps( ProvisioningContext context )
    {
        // Null when no map was stored, as for a context that never went through provision; then
        // there is nothing to stop.
        Map<?, ?> servers = context.getData( Map.class, SERVERS );
        if ( servers != null )
        {
            try
            {
                for ( Object server : servers.values() )
                {
                    ( (Server) server ).stop();
                }
            }
            catch ( Exception e )
            {
                throw new ProvisioningException( e.getMessage() );
            }
            // Cleared after stopping so a second dispose does not stop the same servers again.
            context.setData( SERVERS, null );
        }
    }

    private static RepositorySystem newRepositorySystem()
    {
        DefaultServiceLocator locator = new DefaultServiceLocator();
        // The file connector serves file: repository URLs and the async connector serves http
        // ones, the two kinds the tests use.
        locator.addService( RepositoryConnectorFactory.class, FileRepositoryConnectorFactory.class );
        locator.addService( RepositoryConnectorFactory.class, AsyncRepositoryConnectorFactory.class );
        return locator.getService( RepositorySystem.class );
    }
}
