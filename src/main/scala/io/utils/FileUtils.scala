/*
 * Reads classpath resources and local files, lists directory contents as flat lists or trees,
 * writes text files and deletes files. Listing goes through getAllInFolder, which handles null,
 * missing and plain-file inputs before recursivelyListFiles walks the directories.
 * getAllFilesInFolder then keeps only regular files, and deleteAllFilesInFolder deletes that
 * result. Text reading and writing take the charset from an implicit Codec.
 */
package io.utils

import java.io.{File, FileNotFoundException}
import java.nio.file.{Files, Path, Paths}

import org.slf4j.LoggerFactory

import scala.io.{Codec, Source}
import scala.collection.JavaConverters
import scala.util.Properties.lineSeparator

// Node of a filesystem tree
case class FileNode(file: File, children: List[FileNode] = Nil)

object FileUtils {

  lazy val logger = LoggerFactory.getLogger(getClass)

  def folderFiles(folder: String): Array[File] = {
    // getResource returns null for an unknown name, and Option turns that into the warning branch.
    Option(getClass.getResource(folder)) match {
      case None =>
        logger.warn(s"Folder $folder not found")
        Array.empty
      case Some(r) =>
        val dir = new File(r.toURI)
        dir.listFiles()
    }
  }

  def getResourceFileContent(fileName: String)(implicit codec: Codec): String =
    Option(
      Thread.currentThread().getContextClassLoader.getResource(fileName)
    ) match {
      case None =>
        throw new FileNotFoundException(s"file $fileName not found")
      case Some(r) =>
        val source = Source.fromURI(r.toURI)
        Resources.using(source) {
          // Lines are rejoined with the platform separator, so the original line endings are
          // replaced and a trailing newline is dropped.
          source.getLines().mkString(lineSeparator)
        }
    }

  def folderLocalFiles(folder: String): List[File] = {
    // Only a null name reaches the warning; a path that is missing or not a directory lists as
    // null and yields Nil.
    Option(folder) match {
      case None =>
        logger.warn(s"Folder $folder not found")
        List.empty
      case Some(r) =>
        val dir = new File(r)
        Option(dir.listFiles()).map(_.toList).getOrElse(Nil)
    }
  }

  /**
   * Look through all the directories under f and return every file and
   * directory found as a List
   */
  def recursivelyListFiles(f: File): List[File] = {
    val fl = f.listFiles()
    if (fl != null) {
      val these = fl.toList
      // Direct children come first, then each subdirectory's contents: a/{b/, c} with b/{d} gives
      // [b, c, d].
      these ++ these.filter(_.isDirectory).flatMap(recursivelyListFiles)
    } else {
      Nil
    }
  }

  def getAllInFolder(folder: String): List[File] = {
    new File(folder) match {
      case dir if dir.isDirectory => getAllInFolder(new File(folder))
      case _ => Nil
    }
  }

  def getAllInFolder(folder: File): List[File] = {
    Option(folder) match {
      case None =>
        logger.warn(s"No folder specified")
        List.empty
      case Some(file) if !file.exists =>
        logger.warn(s"Folder $folder not found")
        List.empty
      case Some(dir) if dir.isDirectory => recursivelyListFiles(dir)
      case Some(file) if file.isFile => List.empty
    }
  }

  def getAllFilesInFolder(folder: String): List[File] = {
    getAllInFolder(folder).filter(_.isFile)
  }

  def getTreeFilesInFolder(folder: String): List[FileNode] = {
    def recMakeTree(file: File): List[FileNode] = {
      // The root itself gets no node; files get Nil children and directories recurse.
      Option(file.listFiles).map(_.toList).getOrElse(Nil) map { child => FileNode(child, if (child.isDirectory) recMakeTree(child) else Nil) }
    }

    recMakeTree(new File(folder))
  }

  def getAllFilesInFolder(dir: File): List[File] = {
    dir match {
      case null =>
        logger.warn(s"Folder $dir not found")
        List.empty
      case folder =>
        // Goes back through the absolute path string, so a path that is not a directory gives Nil.
        getAllFilesInFolder(folder.getAbsolutePath)
    }
  }

  def getLocalFileLines(fileName: String)(implicit codec: Codec): List[String] = {
    import JavaConverters._
    Files.readAllLines(Paths.get(fileName), codec.charSet).asScala.toList
  }

  def saveLocalFileContent(path: Path, source: String)(implicit codec: Codec): Unit = {
    val par = path.getParent
    // getParent is null for a bare file name, so no directories are created then.
    if (par != null) {
      if (!Files.exists(par)) {
        Files.createDirectories(par)
      }
    }
    val writer = Files.newBufferedWriter(path, codec.charSet)
    Resources.using(writer) {
      writer.write(source)
    }
  }

  def getFileName(path: String): String = {
    // A root path has no file name, so "/" gives the string "null".
    String.valueOf(Paths.get(path).getFileName)
  }

  def getFullFileName(path: String): String = {
    String.valueOf(Paths.get(path).toAbsolutePath)
  }

  def deleteAllFilesInFolder(path: Path): Unit = {
    val files = FileUtils.getAllFilesInFolder(path.toFile)
    // Subdirectories are kept, and failed deletions are ignored.
    files foreach (f => f.delete())
  }

  def deleteSingleFileInFolder(path: Path): Unit = {
    val file = path.toFile
    if (file.exists()) {
      logger.info("Remove file: " + file.toString)
      file.delete()
    }
  }

  def resolvePath(rootPath: Path, filePath: String): Path = {
    rootPath.resolve(filePath)
  }

  def getCheckedHomePath(filePath: String): String = {
    // Every "~/" is expanded, not only a leading one: "~/data/x" becomes the home directory plus
    // "/data/x", with the separators then localised.
    filePath.replace("~/", s"${System.getProperty("user.home")}/").replace('/', File.separatorChar)
  }

}
