/*
 * Represents a plain filesystem file, named after the file itself.
 */
package io.utils

import java.io.File

case class FilesystemResource(file: File) extends Resource {
  override val name: String = file.getName
}
