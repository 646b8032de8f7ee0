/*
 * A step that runs once per assembly, on the installation root.
 */
package com.telralix.provisio.assembly.action.installation;

import java.io.File;
import java.util.Map;

public interface InstallationAction
{
    void executeOn( File installationDirectory, Map<String, String> parameters );
}
