/*
 * Creates var/log and var/tmp under the installation directory, including any missing parents.
 * Directories that already exist are left unchanged, and parameters are ignored.
 */
package com.telralix.provisio.assembly.action.installation;

import java.io.File;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
@Named( "mkdirs" )
class MkdirsAction
    implements InstallationAction
{
    @Override
    public void executeOn( File installationDirectory, Map<String, String> parameters )
    {
        new File( installationDirectory, "var/log" ).mkdirs();
        new File( installationDirectory, "var/tmp" ).mkdirs();
    }
}
