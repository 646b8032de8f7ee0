/*
 * Marks native libraries and wrapper files under a file set's directory as executable. The action
 * parameters are ignored.
 */
package com.telralix.provisio.assembly.action.fileset;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.util.FileUtils;

@Singleton
@Named( "executable" )
class MakeExecutableAction
    implements FileSetAction
{
    @Override
    public void executeOn( File fileSetDirectory, Map<String, String> parameters )
    {
        // A file set directory that was never created is skipped without error.
        if ( fileSetDirectory.exists() )
        {
            try
            {
                // Native libraries and wrapper files, minus wrapper configs and Windows/jar files
                List<File> files =
                    FileUtils.getFiles( fileSetDirectory, "**/*.so,**/*.jnilib,**/wrapper*",
                                        "**/wrapper.conf*,**/*.dll,**/*.jar,**/*.exe,**/*.bat" );
                for ( File file : files )
                {
                    // setExecutable(true) sets the executable bit for the owner only.
                    file.setExecutable( true );
                }
            }
            catch ( IOException e )
            {
                throw new RuntimeException( e );
            }
        }
    }
}
