/*
 * Gzip-compresses a string, a byte array or a stream into an in-memory byte array, with every
 * overload funnelling into the stream version.
 */
package io.utils

import io.utils.Io.RichInputStream

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, InputStream}
import java.nio.charset.Charset
import java.util.zip.GZIPOutputStream
import scala.util.Using

object GzipHelper:

  def gzip(string: String, charset: Charset): Array[Byte] = gzip(string.getBytes(charset))
  def gzip(bytes: Array[Byte]): Array[Byte] = gzip(new ByteArrayInputStream(bytes))

  def gzip(in: InputStream): Array[Byte] =
    // Using closes the input stream once it has been fully copied.
    Using.resource(in) {
      in ⇒
        val out = new ByteArrayOutputStream()

        Using.resource(new GZIPOutputStream(out)) {
          g ⇒ in.copyTo(g)
        }

        // Read only after the inner Using has closed the GZIPOutputStream, which flushes the final
        // data and trailer.
        out.toByteArray
    }
