package com.telralix.provisio.util;

import java.io.File;

/**
 * Maps artifact coordinates to a usable local file.
 */
public interface ArtifactResolver {

  /**
   * Resolves the file for the given artifact and makes it available at the given location.
   *
   * @param coordinates of a file artifact to use
   * @param hardlink location that receives the file contents of the artifact
   */
  void resolve(String coordinates, File hardlink);
}
