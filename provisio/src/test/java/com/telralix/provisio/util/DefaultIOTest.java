/*
 * Exercises DefaultIO through the IO interface inside a JUnit temporary folder, which is removed
 * after the test. It covers charset-aware write, copy and read from both a file and a URL,
 * unzipping a nested entry and deleting the result recursively, and saving properties then loading
 * them over a set of defaults.
 */
package com.telralix.provisio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultIOTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final IO io = new DefaultIO();

    @Test
    public void copiesReadsWritesUnzipsAndKeepsProperties()
        throws Exception
    {
        File source = new File( temp.getRoot(), "source.txt" );
        // The accented character only survives the round trip if the charset is applied on both
        // write and read.
        io.write( source, "h\u00e9llo", "UTF-8" );
        File target = new File( temp.getRoot(), "lib/ext/target.txt" );
        // The lib/ext directories do not exist yet, so copy is expected to create the target's
        // parents.
        io.copy( source, target );
        assertEquals( "h\u00e9llo", io.read( target, "UTF-8" ) );
        assertEquals( "h\u00e9llo", io.read( target.toURI().toURL(), "UTF-8" ) );

        File zip = new File( temp.getRoot(), "archive.zip" );
        // The archive holds a single nested entry, so unzip must create top/bin itself.
        ZipOutputStream out = new ZipOutputStream( new FileOutputStream( zip ) );
        out.putNextEntry( new ZipEntry( "top/bin/run.sh" ) );
        out.write( "run".getBytes( "UTF-8" ) );
        // Closing writes the archive's central directory, which unzip needs before it can read the
        // entries.
        out.close();
        File unzipped = new File( temp.getRoot(), "unzipped" );
        io.unzip( zip, unzipped );
        assertEquals( "run", io.read( new File( unzipped, "top/bin/run.sh" ), "UTF-8" ) );
        // Delete removes a non-empty directory tree and reports success with true.
        assertTrue( io.delete( unzipped ) );
        assertFalse( unzipped.exists() );

        Properties saved = new Properties();
        saved.setProperty( "port", "8080" );
        File file = new File( temp.getRoot(), "conf/app.properties" );
        io.saveProperties( file, saved );
        Properties defaults = new Properties();
        defaults.setProperty( "port", "80" );
        defaults.setProperty( "host", "localhost" );
        // Values from the file override the defaults, so port is 8080 instead of 80, while host,
        // absent from the file, comes from the defaults.
        Properties loaded = io.loadProperties( file, defaults );
        assertEquals( "8080", loaded.getProperty( "port" ) );
        assertEquals( "localhost", loaded.getProperty( "host" ) );
    }
}
