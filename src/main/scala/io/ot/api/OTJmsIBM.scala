/*
 * Describes one JMS operation for the IBM connector, with the same fields and defaults as the
 * other JMS request: url, method, ordered options, body, headers, message type, encoding, listId
 * pair and hex correlation ID. endpoint removes a leading JMSIBMConnector.name plus colon from the
 * url. equals checks url, method, options, body and headers and logs each difference, and hashCode
 * hashes those same five, so a hash-based collection treats requests that differ only in the other
 * fields as one.
 */
package io.ot.api

import io.ot.executors.jms.JMSIBMConnector
import io.utils.MapExt
import org.slf4j.LoggerFactory

import scala.collection.mutable

case class OTJmsIBM(url: String,
                    method: MethodType,
                    options: mutable.LinkedHashMap[String, Any],
                    body: String,
                    headers: mutable.Map[String, String],
                    msgType: String = "str",
                    encoding: String = "UTF-8",
                    listId: (String, String) = null,
                    hexCorrId: String = null
                   )
  extends OTRequest with Body with Options with JMS {

  lazy val log = LoggerFactory.getLogger(this.getClass)

  /**
   * With a connector name of "ibm", the url "ibm:Q.OUT" gives "Q.OUT"; any other url is returned
   * as it is.
   */
  override def endpoint: String = if (url startsWith s"${JMSIBMConnector.name}:") url.drop(JMSIBMConnector.name.length + 1) else url

  override def toString: String =
    s"""OTJmsIBM(
       |url: $url
       |method: $method
       |options: ${MapExt.mkString(options)}
       |body: ${MapExt.mkString(body)}
       |headers: ${MapExt.mkString(headers)}
       |)""".stripMargin

  /**
   * All five fields are checked before returning, so every difference is logged. The msgType,
   * encoding, listId and hexCorrId fields are not compared. Anything but an OTJmsIBM is unequal.
   */
  override def equals(obj: Any): Boolean = {
    if (!obj.isInstanceOf[OTJmsIBM]) return false
    val another = obj.asInstanceOf[OTJmsIBM]
    var ret = true

    if (another.url != url) {
      ret = false
      log.error(s"urls not equal: $this - $another")
    }
    if (another.method != method) {
      ret = false
      log.error(s"methods not equal: $this - $another")
    }
    // Order-insensitive comparison: two LinkedHashMaps holding the same entries are equal even if
    // the keys were inserted differently.
    if (another.options != options) {
      ret = false
      log.error(s"options not equal: $this - $another")
    }
    if (another.body != body) {
      ret = false
      log.error(s"bodies not equal: $this - $another")
    }
    if (another.headers != headers) {
      ret = false
      log.error(s"headers not equal: $this - $another")
    }

    ret
  }

  /**
   * Hashes the fields equals compares, so equal requests hash alike.
   */
  override def hashCode: Int = (url, method, options, body, headers).##
}
