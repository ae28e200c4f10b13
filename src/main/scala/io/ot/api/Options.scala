/*
 * Reads typed request settings out of an ordered options map, on top of Body's url, body and
 * headers. Most accessors pass a key and, where one is given, a default to MapExt. _repOptions and
 * size walk the map and the headers directly, and timeout goes through ModelParser.getDuration.
 */
package io.ot.api

import io.ot.api.exception.ActionException
import io.ot.api.model.ModelParser
import io.ot.Library
import io.utils.MapExt

import scala.collection.mutable

trait Options extends Body {

  def options: mutable.LinkedHashMap[String, Any]

  /**
   * True when any String option value contains Library.templateStr; other value types are skipped,
   * and null options give false.
   */
  def _repOptions: Boolean = {
    var ret = false
    if (options != null) options.foreach(tuple => {
      tuple._2 match {
        case str: String if str.contains(Library.templateStr) => ret = true
        case _ =>
      }
    })
    ret
  }

  /**
   * Example: url "q" (1), body "ab" (2) and one header "k"->"v" (1+1+4) give 9. A non-String url
   * counts as 10.
   */
  def size: Int = {
    var ret = url match {
      case str: String => str.length
      case _ =>
        println(s"size!!!")
        10
    }

    if (body != null) ret = ret + body.length

    if (headers != null) headers foreach (tuple => {
      ret = ret + tuple._1.length + tuple._2.length + 4
    })

    ret
  }

  def getSelector: String = MapExt.getOrElse[String](options, "corrid=msgid", "selector")

  def keepAlive: Boolean = MapExt.getOrElse(options, false, "keep-alive")

  def retries: Int = MapExt.getOrElse(options, 1, "retries")

  def browse: Boolean = MapExt.getOrElse(options, false, "browse")

  def jmsCorrelationID: String = MapExt.gotString(options, "JMSCorrelationID")

  def jmsMessageID: String = MapExt.gotString(options, "JMSMessageID")

  def saveJMSMessageID: String = MapExt.gotString(options, "saveJMSMessageID")

  def saveJMSCorrelationID: String = MapExt.gotString(options, "saveJMSCorrelationID")

  def holder: String = MapExt.gotString(options, "holder")

  def templateHeaders: String = MapExt.gotString(options, "selector")

  /**
   * Parsed with a default of "0 ms". If the parsed value is not a Long, the cast fails and is
   * rethrown as an ActionException that names the value.
   */
  def timeout: Long = {
    val t = ModelParser.getDuration(MapExt.got[Any](options, "timeout"), "0 ms")
    try
      t.asInstanceOf[Long]
    catch {
      case e: Throwable => throw ActionException(s"error toLong $t", e)
    }
  }
}
