/*
 * Checks that a context built on a home directory resolves path strings against that home and
 * system properties, falls back to defaults for configuration, and stores data by key with a typed
 * lookup.
 */
package com.telralix.provisio.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;

public class ProvisioningContextTest
{
    @Test
    public void resolvesPathsAndKeepsData()
    {
        File home = new File( "target/home" ).getAbsoluteFile();
        ProvisioningContext context = new ProvisioningContext( home, null );
        // "${home}" expands to the home directory, and a path with no variable is also resolved
        // under it.
        assertEquals( new File( home, "lib" ), context.resolvePath( "${home}/lib" ) );
        assertEquals( new File( home, "conf/app.properties" ), context.resolvePath( "conf/app.properties" ) );
        assertEquals( new File( System.getProperty( "user.home" ), ".m2" ), context.resolvePath( "${user.home}/.m2" ) );
        File tmp = new File( System.getProperty( "java.io.tmpdir" ) );
        assertEquals( new File( tmp, "x" ), context.resolvePath( "${java.io.tmpdir}/x" ) );
        // With null passed as configuration, a lookup still returns the caller's default.
        assertEquals( "fallback", context.getConfiguration().get( "fallback", "unset" ) );

        context.setData( "key", "value" );
        assertEquals( "value", context.getData( String.class, "key" ) );
        // Asking for a class the stored value is not an instance of gives null rather than an
        // exception.
        assertNull( context.getData( Integer.class, "key" ) );
        // Storing null under a key makes it read back as null.
        context.setData( "key", null );
        assertNull( context.getData( "key" ) );
    }
}
