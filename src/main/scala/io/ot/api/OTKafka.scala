/*
 * Describes one Kafka operation: url, a send flag, timing and pulling settings, buffer size, key,
 * body and headers, with an optional group. The two _rep checks flag key or group values that
 * contain the library's template marker.
 */
package io.ot.api

import io.ot.Library
import io.utils.MapExt

import scala.collection.mutable

case class OTKafka(url: String,
                   send: Boolean,
                   holder: String,
                   timeout: Any,
                   connectTimeout: Any,
                   pulling: Any,
                   bufferSize: Int,
                   key: String,
                   body: String,
                   headers: mutable.Map[String, String],
                   msgType: String = "str",
                   encoding: String = "UTF-8",
                   group: String = null
                  ) extends OTRequest with Body {

  /**
   * True only when the key is non-null and contains Library.templateStr; a null key gives false.
   */
  def _repKey =  key != null && key.contains(Library.templateStr)
  def _repGroup: Boolean = group != null && group.contains(Library.templateStr)

  override def toString: String =
    s"""OTKafka(
       |url: $url
       |key: $key
       |body: ${MapExt.mkString(body)}
       |headers: ${MapExt.mkString(headers)}
       |group: $group
       |)""".stripMargin
}
