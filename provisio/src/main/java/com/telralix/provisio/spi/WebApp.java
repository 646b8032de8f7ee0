/*
 * Describes a web application by war file, context path, port, system properties and JVM
 * arguments, with setters that return this for chaining. The context path always begins with a
 * slash and the JVM arguments are never null. Port 0 means unset, and
 * ProvisioningContext.addWebApp fills it in. getUrl builds a localhost address from port and
 * context, and await polls that address until it answers or the timeout passes.
 */
package com.telralix.provisio.spi;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebApp
{

    private String context;

    private File war;

    private int port;

    private Map<String, String> systemProps = new LinkedHashMap<String, String>();

    private String jvmArgs = "";

    public WebApp( File war, String context )
    {
        this( war, context, 0 );
    }

    public WebApp( File war, String context, int port )
    {
        setWar( war );
        setContext( context );
        setPort( port );
    }

    public String getContext()
    {
        return context;
    }

    /**
     * Example: null becomes "/", "app" becomes "/app", and "/app" is kept as is.
     */
    public WebApp setContext( String context )
    {
        if ( context == null )
        {
            this.context = "/";
        }
        else if ( !context.startsWith( "/" ) )
        {
            this.context = "/" + context;
        }
        else
        {
            this.context = context;
        }
        return this;
    }

    public File getWar()
    {
        return war;
    }

    public WebApp setWar( File war )
    {
        this.war = war;
        return this;
    }

    public int getPort()
    {
        return port;
    }

    public WebApp setPort( int port )
    {
        this.port = port;
        return this;
    }

    public Map<String, String> getSystemProperties()
    {
        return systemProps;
    }

    /**
     * A null value removes the property instead of storing null.
     */
    public WebApp setSystemProperty( String key, String value )
    {
        if ( value == null )
        {
            systemProps.remove( key );
        }
        else
        {
            systemProps.put( key, value );
        }
        return this;
    }

    public String getJvmArgs()
    {
        return jvmArgs;
    }

    public WebApp setJvmArgs( String jvmArgs )
    {
        this.jvmArgs = ( jvmArgs != null ) ? jvmArgs : "";
        return this;
    }

    public String getUrl()
    {
        int port = getPort();
        if ( port <= 0 )
        {
            // The port must be assigned first, for example by ProvisioningContext.addWebApp.
            throw new IllegalStateException( "server port has not been set yet" );
        }
        return "http://localhost:" + port + getContext();
    }

    public void await( String path, int timeout )
    {
        URL url;
        try
        {
            url = new URL( getUrl() + path );
        }
        catch ( MalformedURLException e )
        {
            throw new IllegalArgumentException( e );
        }

        long start = System.currentTimeMillis();
        // Polls every 200 ms and checks the timeout only after a failed ping. Each ping can take
        // up to its 5 s connect and 5 s read limits, so the total wait can exceed the timeout.
        while ( !ping( url ) )
        {
            if ( System.currentTimeMillis() - start > timeout )
            {
                throw new ProvisioningException( url + " did not start within " + timeout + " ms" );
            }
            try
            {
                Thread.sleep( 200 );
            }
            catch ( InterruptedException e )
            {
                // Restores the interrupt flag before throwing so callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
                throw new ProvisioningException( "interrupted while waiting for " + url );
            }
        }
    }

    private boolean ping( URL url )
    {
        try
        {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            try
            {
                conn.setConnectTimeout( 5000 );
                conn.setReadTimeout( 5000 );

                int status = conn.getResponseCode();

                // Statuses 200 to 399 count as up. A 4xx or 5xx status, or any I/O failure, makes
                // await keep waiting.
                return status >= 200 && status < 400;
            }
            finally
            {
                conn.disconnect();
            }
        }
        catch ( IOException e )
        {
            return false;
        }
    }

    @Override
    public String toString()
    {
        // Unlike getUrl, this does not throw when the port is unset; it prints port 0.
        return "http://localhost:" + getPort() + getContext();
    }

}
