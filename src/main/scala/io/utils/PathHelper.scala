package io.utils

import java.nio.file.{Files, Path}

object PathHelper {

  extension (path: Path) {

    def /(other: String): Path = path.resolve(other)

    def /(other: Path): Path = path.resolve(other)

    def exists: Boolean = Files.exists(path)

    /**
     * Creates the directory and any missing parents, and returns it.
     */
    def mkdirs: Path = Files.createDirectories(path)
  }
}
