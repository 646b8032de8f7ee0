/*
 * Exercises DefaultProvisioner against throwaway repositories. It covers file set resolution with
 * a version map, excludes and actions; copying into the output directory from a repository served
 * by Jetty over HTTP; task ordering around web app start and stop; and failure on an unknown
 * prerequisite. Provisioners come from an injector that scans the Sisu index, which brings in the
 * @Named AfterTask and BeforeTask beans. Because the injector creates those beans, they talk to
 * the tests only through the static events and webApps lists.
 */
package com.telralix.provisio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.name.Names;
import com.telralix.provisio.spi.AbstractProvisioningTask;
import com.telralix.provisio.spi.ProvisioningContext;
import com.telralix.provisio.spi.ProvisioningException;
import com.telralix.provisio.spi.ProvisioningTask;
import com.telralix.provisio.spi.WebApp;
import com.telralix.provisio.util.DefaultIO;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.inject.Named;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.sisu.space.BeanScanning;
import org.eclipse.sisu.space.SpaceModule;
import org.eclipse.sisu.space.URLClassSpace;
import org.eclipse.sisu.wire.WireModule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultProvisionerTest
{
    /**
     * Every hook of a RecordingTask appends "phase:id" here. The list is static and shared across
     * tests.
     */
    static final List<String> events = new ArrayList<String>();

    /**
     * Holds the web apps that BeforeTask registers on the context during preStart.
     */
    static final List<WebApp> webApps = new ArrayList<WebApp>();

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void resolvesFileSetWithDependenciesVersionMapExcludesAndActions()
        throws Exception
    {
        Provisioner provisioner = provisioner();
        // A file: URI makes the remote repository a plain directory.
        ProvisioningContext context = provisioner.context( request( remoteRepository().toURI().toString() ) );

        FileSet fileSet = new FileSet( "lib" );
        // The id part of the action string, keep, is what the test reads back later.
        fileSet.addArtifact( new ProvisoArtifact( "g:a" ).addAction( "keep:mode=1" ) );
        fileSet.addArtifact( "g:c:1.0" );
        // g:c is listed and then excluded, so it must be missing from the result.
        fileSet.addExclude( "g:c" );
        Map<String, ProvisoArtifact> resolved =
            provisioner.resolveFileSet( fileSet, Collections.singletonMap( "g:a", "1.0" ), context );

        // g:b arrives only as a dependency of g:a, and the result lists a before b.
        assertEquals( Arrays.asList( "g:a", "g:b" ), new ArrayList<String>( resolved.keySet() ) );
        ProvisoArtifact a = resolved.get( "g:a" );
        assertEquals( "1.0", a.getVersion() );
        assertTrue( a.getFile().isFile() );
        assertEquals( "keep", a.getActions().get( 0 ).getId() );
        // A dependency brought in by resolution gets the default write action, not an action from
        // the set.
        assertEquals( "write", resolved.get( "g:b" ).getActions().get( 0 ).getId() );
        // An empty set returns empty even with a null version map, since no version lookup runs.
        assertTrue( provisioner.resolveFileSet( new FileSet( "empty" ), null, context ).isEmpty() );

        FileSet unversioned = new FileSet( "lib" );
        // g:c has no version and no map entry, so resolving must fail with g:c in the message.
        unversioned.addArtifact( "g:c" );
        try
        {
            provisioner.resolveFileSet( unversioned, Collections.singletonMap( "g:a", "1.0" ), context );
            fail();
        }
        catch ( ProvisioningException e )
        {
            assertTrue( e.getMessage(), e.getMessage().contains( "g:c" ) );
        }
    }

    @Test
    public void resolvesIntoOutputDirectoryOverHttp()
        throws Exception
    {
        // Port 0 lets Jetty pick a free port, which is read back through getURI.
        Server server = new Server( 0 );
        ResourceHandler handler = new ResourceHandler();
        // Serves the repository directory over HTTP, so the http connector performs the download.
        handler.setResourceBase( remoteRepository().getPath() );
        server.setHandler( handler );
        server.start();
        try
        {
            ProvisioningContext context =
                provisioner().context( request( "http://localhost:" + server.getURI().getPort() + "/" ) );
            // Copies g:a together with its dependency g:b. The next line copies g:c alone, giving
            // three jars in the flat output directory.
            context.resolveTransitively( "g:a:1.0" );
            context.resolve( "g:c:1.0" );
            List<String> files = Arrays.asList( context.getOutputDirectory().list() );
            Collections.sort( files );
            assertEquals( Arrays.asList( "a-1.0.jar", "b-1.0.jar", "c-1.0.jar" ), files );
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void provisionsAndDisposesTasksInOrderAroundWebApps()
        throws Exception
    {
        // A minimal war whose only entry is index.html.
        File war = temp.newFile( "app.war" );
        ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( war ) );
        zip.putNextEntry( new ZipEntry( "index.html" ) );
        zip.write( "hello".getBytes( "UTF-8" ) );
        zip.close();

        // The two context paths differ in their leading slash, and both are expected to serve
        // index.html.
        WebApp one = new WebApp( war, "one" ).setSystemProperty( "provisioner.test", "on" );
        WebApp two = new WebApp( war, "/two" );
        webApps.add( one );
        webApps.add( two );
        // events is static, so leftovers from another test are cleared first.
        events.clear();
        Provisioner provisioner = provisioner();
        ProvisioningContext context = provisioner.provision( request( "" ) );
        // Cleared straight away so provisioners built later in other tests do not pick up these
        // apps.
        webApps.clear();
        // Both apps share one port, so a single server carries both contexts.
        assertEquals( one.getPort(), two.getPort() );
        assertEquals( "on", System.getProperty( "provisioner.test" ) );
        one.await( "/index.html", 10000 );
        two.await( "/index.html", 10000 );
        provisioner.dispose( context );
        // The start phases run before, then after, because after requires before. Both stop phases
        // run after, then before.
        assertEquals( Arrays.asList( "preStart:before", "preStart:after", "postStart:before", "postStart:after",
                                     "preStop:after", "preStop:before", "postStop:after", "postStop:before" ),
                      events );
        try
        {
            // Once disposed, the server is down, so a short wait must fail with
            // ProvisioningException.
            one.await( "/index.html", 300 );
            fail();
        }
        catch ( ProvisioningException e )
        {
        }
    }

    @Test
    public void failsOnUnknownPrerequisite()
    {
        // Binds a task whose only prerequisite, missing, names no task.
        Module broken = new AbstractModule()
        {
            @Override
            protected void configure()
            {
                ProvisioningTask task = new RecordingTask( "broken", "missing" );
                bind( ProvisioningTask.class ).annotatedWith( Names.named( "broken" ) ).toInstance( task );
            }
        };
        try
        {
            // Fails while ordering the tasks, before any preStart hook runs.
            injector( broken ).getInstance( DefaultProvisioner.class ).provision( request( "" ) );
            fail();
        }
        catch ( ProvisioningException e )
        {
            assertTrue( e.getMessage(), e.getMessage().contains( "missing" ) );
        }
    }

    /**
     * The output directory is out and the local repository sits beside it, in the temporary folder.
     */
    private ProvisioningRequest request( String remoteRepositories )
    {
        Properties properties = new Properties();
        // The local repository lives in the temporary folder, so resolution never touches the
        // user's own repository.
        properties.setProperty( "localRepository", new File( temp.getRoot(), "local" ).getPath() );
        // An empty string gives the provisioner no remote repositories.
        properties.setProperty( "remoteRepositories", remoteRepositories );
        return new ProvisioningRequest().setProperties( properties ).setOutputDirectory( new File( temp.getRoot(),
                                                                                                  "out" ) );
    }

    private Provisioner provisioner()
    {
        return injector().getInstance( DefaultProvisioner.class );
    }

    private static Injector injector( Module... modules )
    {
        // Extra modules sit beside the SpaceModule inside one WireModule, so explicit bindings
        // join the scanned beans.
        List<Module> all = new ArrayList<Module>( Arrays.asList( modules ) );
        URLClassSpace space = new URLClassSpace( DefaultProvisionerTest.class.getClassLoader() );
        all.add( new SpaceModule( space, BeanScanning.INDEX ) );
        return Guice.createInjector( new WireModule( all ) );
    }

    /**
     * Writes g:a:1.0 depending on g:b:1.0, and g:c:1.0, in the Maven layout.
     */
    private File remoteRepository()
    {
        // Only g:a declares a dependency, on g:b.
        File repository = new File( temp.getRoot(), "remote" );
        DefaultIO io = new DefaultIO();
        for ( String artifactId : new String[] { "a", "b", "c" } )
        {
            String dependencies = artifactId.equals( "a" ) ? "<dependencies><dependency><groupId>g</groupId>"
                + "<artifactId>b</artifactId><version>1.0</version></dependency></dependencies>" : "";
            File dir = new File( repository, "g/" + artifactId + "/1.0" );
            io.write( new File( dir, artifactId + "-1.0.pom" ),
                      "<project><modelVersion>4.0.0</modelVersion><groupId>g</groupId><artifactId>" + artifactId
                          + "</artifactId><version>1.0</version>" + dependencies + "</project>", "UTF-8" );
            // Each jar holds just its artifactId as text.
            io.write( new File( dir, artifactId + "-1.0.jar" ), artifactId, "UTF-8" );
        }
        return repository;
    }

    static class RecordingTask
        extends AbstractProvisioningTask
    {
        private final String id;

        private final Collection<String> prerequisites;

        RecordingTask( String id, String... prerequisites )
        {
            this.id = id;
            // With no prerequisites the list is empty.
            this.prerequisites = Arrays.asList( prerequisites );
        }

        public String getId()
        {
            return id;
        }

        @Override
        public Collection<String> getPrerequisites()
        {
            return prerequisites;
        }

        @Override
        public void preStart( ProvisioningContext context )
        {
            events.add( "preStart:" + id );
        }

        @Override
        public void postStart( ProvisioningContext context )
        {
            events.add( "postStart:" + id );
        }

        @Override
        public void preStop( ProvisioningContext context )
        {
            events.add( "preStop:" + id );
        }

        @Override
        public void postStop( ProvisioningContext context )
        {
            events.add( "postStop:" + id );
        }
    }

    @Named
    public static class AfterTask
        extends RecordingTask
    {
        public AfterTask()
        {
            // Requires the task whose id is before.
            super( "after", "before" );
        }
    }

    @Named
    public static class BeforeTask
        extends RecordingTask
    {
        public BeforeTask()
        {
            super( "before" );
        }

        @Override
        public void preStart( ProvisioningContext context )
        {
            // Records the event first, then hands the static web apps to the context. provision
            // starts them after the remaining preStart hooks have run.
            super.preStart( context );
            for ( WebApp webApp : webApps )
            {
                context.addWebApp( webApp );
            }
        }
    }
}
