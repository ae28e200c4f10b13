package io.utils

import io.ot.commons.validation.{Failure, Success, Validation}

import java.io.File
import java.nio.file.{Files, Path, Paths}

/**
 * A resource file found by name: name is its last path element, file a readable copy of it.
 */
trait Resource {
  def name: String
  def file: File
}

object Resource {

  /**
   * Looks for path first in customResourcesDirectory, then on the classpath (a file there, or an
   * entry packaged in a jar), then as a filesystem path.
   */
  def resolveResource(customResourcesDirectory: Option[Path], path: String): Validation[Resource] = {
    val custom = customResourcesDirectory.map(_.resolve(path)).filter(Files.isRegularFile(_))
    custom match {
      case Some(p) => Success(FilesystemResource(p.toFile))
      case None =>
        val classLoader = Option(Thread.currentThread.getContextClassLoader).getOrElse(getClass.getClassLoader)
        Option(classLoader.getResource(path.stripPrefix("/"))) match {
          case Some(url) if url.getProtocol == "file" => Success(ClasspathFileResource(path, new File(url.toURI)))
          case Some(url) => Success(ClasspathPackagedResource(path, url))
          case None =>
            val p = Paths.get(path)
            if (Files.isRegularFile(p)) Success(FilesystemResource(p.toFile))
            else Failure(s"Resource $path not found")
        }
    }
  }
}
