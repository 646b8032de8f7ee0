/*
 * Holds the state shared across one provisioning run: the absolute output directory,
 * configuration, repository system and session, repositories, the Provisioner, registered web
 * apps, and a keyed data map. resolvePath expands placeholders and anchors relative paths at the
 * output directory. addWebApp gives each web app without a port a single free port, picked once
 * and reused. resolve and resolveTransitively pass this context to the provisioner, so
 * setProvisioner must be called before them.
 */
package com.telralix.provisio.spi;

import com.telralix.provisio.Provisioner;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.sonatype.aether.RepositorySystem;
import org.sonatype.aether.RepositorySystemSession;
import org.sonatype.aether.repository.RemoteRepository;

public class ProvisioningContext
{

    private ProvisioningConfiguration configuration;

    private File outputDirectory;

    private List<WebApp> webApps;

    /**
     * Zero until the first web app without a port is added; after that it holds the one port
     * shared by every such app.
     */
    private int webPort;

    private Map<Object, Object> data;

    private RepositorySystem repositorySystem;

    private RepositorySystemSession resolutionSession;

    private String localRepository;

    private List<RemoteRepository> remoteRepositories;

    private Provisioner provisioner;

    public Provisioner getProvisioner()
    {
        return provisioner;
    }

    public void setProvisioner( Provisioner provisioner )
    {
        this.provisioner = provisioner;
    }

    public List<RemoteRepository> getRemoteRepositories()
    {
        return remoteRepositories;
    }

    public void setRemoteRepositories( List<RemoteRepository> remoteRepositories )
    {
        this.remoteRepositories = remoteRepositories;
    }

    public String getLocalRepository()
    {
        return localRepository;
    }

    public void setLocalRepository( String localRepository )
    {
        this.localRepository = localRepository;
    }

    public RepositorySystem getRepositorySystem()
    {
        return repositorySystem;
    }

    public void setRepositorySystem( RepositorySystem repositorySystem )
    {
        this.repositorySystem = repositorySystem;
    }

    public RepositorySystemSession getRepositorySystemSession()
    {
        return resolutionSession;
    }

    public void setRepositorySystemSession( RepositorySystemSession resolutionSession )
    {
        this.resolutionSession = resolutionSession;
    }

    /**
     * A null configuration is replaced by one built from empty Properties, so getConfiguration
     * never returns null.
     */
    public ProvisioningContext( File outputDirectory, ProvisioningConfiguration configuration )
    {
        setOutputDirectory( outputDirectory );
        if ( configuration != null )
        {
            this.configuration = configuration;
        }
        else
        {
            this.configuration = new ProvisioningConfiguration( new Properties() );
        }
        this.webApps = new ArrayList<WebApp>();
        this.data = new LinkedHashMap<Object, Object>();
    }

    public File getOutputDirectory()
    {
        return outputDirectory;
    }

    public ProvisioningConfiguration getConfiguration()
    {
        return configuration;
    }

    private void setOutputDirectory( File outputDirectory )
    {
        if ( outputDirectory == null )
        {
            // new File("") made absolute resolves to the JVM's working directory, so a null output
            // directory means the current directory.
            this.outputDirectory = new File( "" ).getAbsoluteFile();
        }
        else
        {
            this.outputDirectory = outputDirectory.getAbsoluteFile();
        }
    }

    /**
     * Returns null for a null path. Example: with output directory /opt/app, "${home}/conf"
     * becomes /opt/app/conf and "logs" becomes /opt/app/logs. An absolute result is returned as
     * built, without canonicalizing.
     */
    public File resolvePath( String path )
    {
        File file = null;
        if ( path != null )
        {
            path = path.replace( "${home}", getOutputDirectory().getAbsolutePath() );
            path = path.replace( "${user.home}", System.getProperty( "user.home", "" ) );
            path = path.replace( "${java.io.tmpdir}", System.getProperty( "java.io.tmpdir", "" ) );

            file = new File( path );

            if ( !file.isAbsolute() )
            {
                file = new File( getOutputDirectory(), path ).getAbsoluteFile();
            }
        }
        return file;
    }

    public void addWebApp( WebApp webApp )
    {
        if ( webApp != null )
        {
            // A port of zero or below counts as unset; the two-argument WebApp constructor leaves
            // it at 0.
            if ( webApp.getPort() <= 0 )
            {
                webApp.setPort( getDefaultWebPort() );
            }
            webApps.add( webApp );
        }
    }

    private int getDefaultWebPort()
    {
        if ( webPort <= 0 )
        {
            // The port is looked up only while webPort is zero or below. If the lookup returned 0,
            // the next portless app triggers another try.
            webPort = getFreePort();
        }
        return webPort;
    }

    private int getFreePort()
    {
        try
        {
            // Binding port 0 lets the operating system pick a free port. The socket is closed
            // right away, so the port is known to be free only at the moment of lookup.
            ServerSocket server = new ServerSocket( 0 );
            try
            {
                return server.getLocalPort();
            }
            finally
            {
                try
                {
                    server.close();
                }
                catch ( IOException e )
                {
                }
            }
        }
        catch ( IOException e )
        {
            // A failed lookup yields 0, which leaves the web app's port unset and makes
            // WebApp.getUrl throw.
            return 0;
        }
    }

    public Collection<WebApp> getWebApps()
    {
        return webApps;
    }

    /**
     * A null value removes the key, so no stored entry is ever null. Keys keep insertion order.
     */
    public void setData( Object key, Object value )
    {
        if ( value == null )
        {
            data.remove( key );
        }
        else
        {
            data.put( key, value );
        }
    }

    public Object getData( Object key )
    {
        return data.get( key );
    }

    /**
     * Returns null both when the key is absent and when the value has another type; for example, a
     * stored Integer requested as String gives null.
     */
    public <T> T getData( Class<T> type, Object key )
    {
        Object value = data.get( key );
        if ( type.isInstance( value ) )
        {
            return type.cast( value );
        }
        return null;
    }

    public void resolve( String coordinates )
    {
        // Throws a NullPointerException if setProvisioner has not been called.
        provisioner.resolve( coordinates, this );
    }

    public void resolveTransitively( String coordinates )
    {
        provisioner.resolveTransitively( coordinates, this );
    }
}
