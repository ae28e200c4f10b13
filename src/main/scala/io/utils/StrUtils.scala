/*
 * Helpers that turn "key=value" text into maps, trim a configured URL, convert between bytes and
 * hex, hash bytes with SHA-256, and format lists and maps back into strings. UberStr is a value
 * class, so importing StrUtils._ lets any String call its methods directly. Nothing is shared
 * between calls except the lazy logger, which only the object-level toHeaderValuePair uses.
 */
package io.utils

import java.nio.file.{Path, Paths}
import java.security.MessageDigest

import io.ot.api.exception.ActionException
import org.slf4j.LoggerFactory

import scala.annotation.tailrec

// String helper methods
object StrUtils {
  lazy val log = LoggerFactory.getLogger(getClass)
  lazy val logger = log

  def prepareUrl(str: String): String = {
    val splitted: Array[String] = str.split(":")

    if (splitted.length < 2)
      throw new ActionException(s"Invalid url structure '$str' in config ")

    if (splitted.last.contains("?")) {
      splitted.last.split('?').head
    } else {
      splitted.last
    }
  }

  /** Extension methods for strings */
  implicit class UberStr(val str: String) extends AnyVal {

    /** Path wrapper for string */
    def toPath: Path = Paths.get(str)

    /** Put string into double quotes */
    def dqt: String = "\"" + str + "\""

    /**
     * pairSplitter is a regex, since String.split is used. Each piece is cut at the first
     * headerSplitter and the value starts one character later, which fits single-character
     * splitters. Key and value are trimmed, and a repeated key keeps its last value, so "a=1, b=2"
     * with "=" gives Map(a -> 1, b -> 2).
     */
    def toHeaderValuePair(headerSplitter: String, pairSplitter: Option[String] = Some(",")): Map[String,String] = {
      if( str.isEmpty )
        return Map.empty[String, String]

      val pairs = if( pairSplitter.isDefined ){
        str.split( pairSplitter.get )
      }else{
        Array(str)
      }

      pairs.map{ x =>
        val headerSplitterPos = x.indexOf(headerSplitter)

        if( headerSplitterPos < 0) {
          // The message quotes the whole input string, not the piece that failed.
          throw new IllegalArgumentException(s"Line $sqt is not key = value")
        }

        (x.substring(0, headerSplitterPos).trim, x.substring(headerSplitterPos + 1).trim)
      }.toMap
    }

    /** Put string into single quotes */
    def sqt: String = s"'$str'"

    /** Parse key value string and return map of String -> String */
    def parseKeyValueString: Map[String, String] = {
      val comments = "//.*".r
      // The key is word characters; the value is either a double-quoted string, kept with its
      // quotes, or a bare word. So a = "x y" maps a to "\"x y\"".
      val pattern = "([\\w\\d]*)\\s*=\\s*(\\\"(.*?)\\\"|[\\w\\d]*)".r

      // Everything from "//" to the end of a line is removed first, even inside quotes.
      val strNoCom = comments.replaceAllIn(str, "")
      pattern
        .findAllMatchIn(strNoCom)
        .map(m => m.group(1) -> m.group(2))
        .toMap
    }

    /** Check if string is empty or starts with '//' */
    def isComment(): Boolean =
      str.isEmpty || str.trim.startsWith("//")

    def isNotExist(): Boolean = {
      // Because UberStr wraps the reference without checks, a null String reaches here and returns
      // true.
      str == null || str == ""
    }

    def resolveExtension(): String = {
      // "f.tar.gz" gives "gz"; "file." gives "file" because split drops trailing empty strings.
      // Only empty input reaches the throw.
      val ext = str.split('.').last
      if (ext == "") throw ActionException("No extension specified!")

      ext
    }
  }

  /**
   * Works like UberStr.toHeaderValuePair but logs the bad input before throwing.
   */
  def toHeaderValuePair(str: String, headerSplitter: String, pairSplitter: Option[String] = Some(",")): Map[String,String] = {
    if (str.isEmpty)
      return Map.empty[String, String]

    val pairs = if( pairSplitter.isDefined ){
      str.split( pairSplitter.get )
    }else{
      Array(str)
    }

    pairs.map{ x =>
      val headerSplitterPos = x.indexOf(headerSplitter)

      if( headerSplitterPos < 0) {
        logger.error(s"Line '$str' is not key = value")
        throw new IllegalArgumentException(s"Line '$str' is not key = value")
      }

      (x.substring(0, headerSplitterPos).trim, x.substring(headerSplitterPos + 1).trim)
    }.toMap
  }

  def toMap(str: String): Map[String,String] = {
    if( str.isEmpty )
      return Map.empty[String, String]

    val pairs = str.split( "," )
    val headerSplitter = "="

    pairs.map{ x =>
      val headerSplitterPos = x.indexOf(headerSplitter)

      if( headerSplitterPos < 0) {
        throw new IllegalArgumentException(s"Line '$str' is not key = value")
      }

      (x.substring(0, headerSplitterPos).trim, x.substring(headerSplitterPos + 1).trim)
    }.toMap
  }

  /** Bytes to hex string */
  def asHex(buf: Array[Byte], isLowerCase: Boolean = true): String = {
    // %02X prints a negative byte as its unsigned value, so Array(10, -1) gives "0aff".
    val hex = (buf map { b => f"${b}%02X" }).mkString
    if( isLowerCase ) hex.toLowerCase else hex
  }

  /** Hex string to bytes */
  def hexToBytes(hex: String): Array[Byte] = {
    // A space separator is checked first, then a dash, otherwise the input is read two characters
    // at a time. "0a ff" and "0aff" both give Array(10, -1).
    hex match {
      case x if x.contains(" ") => x.split(" ").map(Integer.parseInt(_, 16).toByte)
      case x if x.contains("-") => x.split("-").map(Integer.parseInt(_, 16).toByte)
      case _ => hex.sliding(2, 2).toArray.map(Integer.parseInt(_, 16).toByte)
    }
  }

  /** Return sha256 hash for given bytes */
  def asSHA256(buf: Array[Byte]): Array[Byte] = {
    // A new digest is made on every call because a MessageDigest instance holds state; the result
    // is 32 bytes.
    val digest = MessageDigest.getInstance("SHA-256")
    digest.update(buf);
    digest.digest()
  }

  /** Convert key -> value map to string 'key1=value1' followed by sep for each entry */
  def toKeyValueString(kvMap: Map[String, Any], sep: String = "\n"): String = {
    if( kvMap != null) {
      val stringBuilder = new StringBuilder();

      // sep follows every entry, including the last, so Map(a -> 1) gives "a=1\n".
      kvMap.foreach {
        case (key, value) =>
          stringBuilder.append(key)
            .append("=")
            .append(value)
            .append(sep)
      }
      stringBuilder.result()
    }
    else
      ""
  }

  @tailrec
  private def printListAcc(acc: String, list: List[String]): String = {
    list match {
      case Nil => acc
      case head :: tail => printListAcc(acc + "\n" + head, tail)
    }
  }

  def printList(list: List[String]): Option[String] = {
    list match{
      // Joins items with newlines and adds no trailing one, so List("a", "b") gives Some("a\nb").
      // An empty list gives None.
      case x if x.nonEmpty => Option(printListAcc(x.head,  x.tail))
      case _ => None
    }
  }

  def getStringOption(s: String): Option [String] = {
    // Both null and "" map to None.
    if( s != null && s.nonEmpty )
      Some(s)
    else
      None
  }
}
