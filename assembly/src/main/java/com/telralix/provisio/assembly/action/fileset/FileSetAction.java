/*
 * A step that runs once per file set, on that set's output directory.
 */
package com.telralix.provisio.assembly.action.fileset;

import java.io.File;
import java.util.Map;

public interface FileSetAction
{
    void executeOn( File fileSetDirectory, Map<String, String> parameters );
}
