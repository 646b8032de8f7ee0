/*
 * File and stream helpers that turn each IOException into an unchecked RuntimeException. The
 * exceptions are close, which swallows it, and delete, which reports it as false. Both public copy
 * overloads and unzip go through one private copy, which creates the target's parent folders,
 * replaces any existing target and always closes the source. Readers and the property helpers open
 * their own streams and close them through close in finally blocks.
 */
package com.telralix.provisio.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.util.FileUtils;
import org.codehaus.plexus.util.IOUtil;

/**
 * IO on java.io and plexus-utils. Methods declare no checked exceptions, so I/O failures surface as
 * RuntimeException.
 */
@Named
@Singleton
public class DefaultIO
    implements IO
{

    /**
     * Null is ignored and close failures are dropped, so calling this from a finally block never
     * masks the error that led there.
     */
    public void close( Closeable target )
    {
        if ( target != null )
        {
            try
            {
                target.close();
            }
            catch ( IOException e )
            {
            }
        }
    }

    /**
     * Directories are removed together with their contents. A single file goes through
     * Files.delete, which throws for a missing file, so that case also returns false.
     */
    public boolean delete( File target )
    {
        try
        {
            if ( target.isDirectory() )
            {
                FileUtils.deleteDirectory( target );
            }
            else
            {
                Files.delete( target.toPath() );
            }
            return true;
        }
        catch ( IOException e )
        {
            return false;
        }
    }

    public void copy( File source, File target )
    {
        try
        {
            // The private copy closes the opened stream, including when copying fails.
            copy( new FileInputStream( source ), target );
        }
        catch ( IOException e )
        {
            throw new RuntimeException( e );
        }
    }

    public void copy( URL source, File target )
    {
        try
        {
            copy( source.openStream(), target );
        }
        catch ( IOException e )
        {
            throw new RuntimeException( e );
        }
    }

    /**
     * Creates the target's parent folders, writes the stream into the target and closes the stream.
     */
    private void copy( InputStream in, File target )
        throws IOException
    {
        try
        {
            // getAbsoluteFile gives a bare relative name such as x.txt a parent folder, where
            // getParentFile would otherwise return null.
            target.getAbsoluteFile().getParentFile().mkdirs();
            // REPLACE_EXISTING overwrites an existing file instead of failing.
            Files.copy( in, target.toPath(), StandardCopyOption.REPLACE_EXISTING );
        }
        finally
        {
            close( in );
        }
    }

    public String read( File source, String charset )
    {
        try
        {
            // Reads the whole file into memory before decoding it.
            return new String( Files.readAllBytes( source.toPath() ), charset );
        }
        catch ( IOException e )
        {
            throw new RuntimeException( e );
        }
    }

    public String read( URL source, String charset )
    {
        InputStream in = null;
        try
        {
            in = source.openStream();
            return IOUtil.toString( in, charset );
        }
        catch ( IOException e )
        {
            throw new RuntimeException( e );
        }
        finally
        {
            close( in );
        }
    }

    public void write( File target, String content, String charset )
    {
        try
        {
            target.getAbsoluteFile().getParentFile().mkdirs();
            // Files.write creates the file, or truncates it if it already exists.
            Files.write( target.toPath(), content.getBytes( charset ) );
        }
        catch ( IOException e )
        {
            throw new RuntimeException( e );
        }
    }

    public void unzip( File source, File targetDir )
    {
        ZipFile zip = null;
        try
        {
            zip = new ZipFile( source );
            for ( Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); )
            {
                ZipEntry entry = entries.nextElement();
                // Entry names are resolved against targetDir, so entries keep their folder paths.
                File file = new File( targetDir, entry.getName() );
                if ( entry.isDirectory() )
                {
                    file.mkdirs();
                }
                else
                {
                    // The private copy creates missing parent folders, so a file still lands when
                    // its directory entry is absent or comes later. It also closes the entry
                    // stream.
                    copy( zip.getInputStream( entry ), file );
                }
            }
        }
        catch ( IOException e )
        {
            throw new RuntimeException( e );
        }
        finally
        {
            close( zip );
        }
    }

    public Properties loadProperties( File source, Properties into )
    {
        InputStream in = null;
        try
        {
            in = new FileInputStream( source );
            // Keys already in into are overwritten by the file's values, and the same object is
            // returned.
            into.load( in );
            return into;
        }
        catch ( IOException e )
        {
            throw new RuntimeException( e );
        }
        finally
        {
            close( in );
        }
    }

    public void saveProperties( File target, Properties properties )
    {
        OutputStream out = null;
        try
        {
            target.getAbsoluteFile().getParentFile().mkdirs();
            out = new FileOutputStream( target );
            // With a null comment, store writes only its timestamp comment line before the
            // entries.
            properties.store( out, null );
        }
        catch ( IOException e )
        {
            throw new RuntimeException( e );
        }
        finally
        {
            close( out );
        }
    }

}
