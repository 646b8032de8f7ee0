package com.telralix.provisio.util;

import java.io.Closeable;
import java.io.File;
import java.net.URL;
import java.util.Properties;

/**
 * Convenience utility mixin for simplifying certain IO operations.
 */
public interface IO {

  /**
   * Silently close the target stream.
   */
  void close(Closeable target);

  /**
   * Deletes the target file or directory and returns whether the deletion succeeded.
   */
  boolean delete(File target);

  /**
   * Copies the source file into the target file.
   */
  void copy(File source, File target);

  /**
   * Copies the source URL into the target file.
   */
  void copy(URL source, File target);

  /**
   * Reads the file content into a string using the given character encoding.
   */
  String read(File source, String charset);

  /**
   * Reads the URL content into a string using the given character encoding.
   */
  String read(URL source, String charset);

  /**
   * Writes the given content into the target file using the given character encoding.
   */
  void write(File target, String content, String charset);

  /**
   * Extracts the source ZIP file into the given directory.
   */
  void unzip(File source, File targetDir);

  /**
   * Loads the properties from the source file. Any properties read in are copied into <code>into</code> so that
   * the provided default properties can be extended or overridden.
   *
   * @param source properties file
   * @param into default properties that act as a basis for any new properties discovered in the source file
   * @return properties that have been updated with values read from <code>source</code>
   */
  Properties loadProperties(File source, Properties into);

  /**
   * Saves the given properties to the target file.
   */
  void saveProperties(File target, Properties properties);
}
