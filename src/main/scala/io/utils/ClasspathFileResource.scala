/*
 * Represents a classpath entry that already exists as a file on disk, named after that file.
 */
package io.utils

import java.io.File

case class ClasspathFileResource(path: String, file: File) extends Resource {
  override val name: String = file.getName
}
