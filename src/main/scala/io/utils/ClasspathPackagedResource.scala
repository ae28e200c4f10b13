/*
 * Represents a classpath entry reached only through a URL, such as one inside a jar; its file is a
 * temporary copy written on first use.
 */
package io.utils

import io.utils.Io.RichInputStream
import java.io.File
import java.net.URL
import scala.util.Using

case class ClasspathPackagedResource(path: String, url: URL) extends Resource {
  override val name: String = {
    val urlString = url.toString
    val lastIndexOf = urlString.lastIndexOf('/')
    // With no slash, the whole URL text is the name; for a URL ending in /conf/app.conf the name
    // is app.conf.
    if (-1 == lastIndexOf) urlString
    else urlString.substring(lastIndexOf + 1)
  }

  // Copies the packaged resource into a temp file on first access
  override lazy val file: File = {
    val tempFile = File.createTempFile(s"tmp-$name", null)
    // The copy is removed when the JVM exits.
    tempFile.deleteOnExit()
    Using.resources(
      url.openStream(),
      new java.io.BufferedOutputStream(new java.io.FileOutputStream(tempFile, false))
    ) {
      (is, os) => is.copyTo(os)
    }
    tempFile
  }
}
