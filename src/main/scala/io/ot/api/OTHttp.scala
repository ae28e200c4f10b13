/*
 * Describes one HTTP call: url, method, status, connection settings, body and headers, with name,
 * message type, encoding and http2 taking defaults. Equality is custom: equals compares ten fields
 * and logs each mismatch at error level through a lazily created logger, and hashCode hashes the
 * same ten fields. toString prints only url, method, body and headers, and passes body and headers
 * through MapExt.mkString.
 */
package io.ot.api

import io.utils.MapExt
import org.slf4j.LoggerFactory

import scala.collection.mutable

case class OTHttp(url: String,
                  method: String,
                  status: Any,
                  keepAlive: Boolean,
                  holder: String,
                  timeout: Any,
                  connectTimeout: Any,
                  body: String,
                  headers: mutable.Map[String, String],
                  name: String = null,
                  msgType: String = "str",
                  encoding: String = "UTF-8",
                  http2: Boolean = false
                 ) extends OTRequest with Body {
  /**
   * Lazy, so the logger is fetched only when equals first finds a mismatch.
   */
  lazy val log = LoggerFactory.getLogger(this.getClass)

  override def toString: String =
    s"""OTHttp(
       |url: $url
       |method: $method
       |body: ${MapExt.mkString(body)}
       |headers: ${MapExt.mkString(headers)}
       |)""".stripMargin

  /**
   * Every field is checked before returning, so each mismatch is logged, not just the first. The
   * name, msgType and encoding fields are not compared. Anything but an OTHttp is unequal.
   */
  override def equals(obj: Any): Boolean = {
    // A null argument also returns false here, because isInstanceOf is false for null, so the cast
    // below cannot fail.
    if (!obj.isInstanceOf[OTHttp]) return false
    val another = obj.asInstanceOf[OTHttp]
    // Starts true and is only ever set to false, so any single mismatch makes the result false.
    var ret = true
    if (another.url != url) {
      ret = false
      log.error(s"urls not equal: $this - $another")
    }
    if (another.method != method) {
      ret = false
      log.error(s"methods not equal: $this - $another")
    }
    if (another.status != status) {
      ret = false
      log.error(s"statuses not equal: $this - $another")
    }
    if (another.keepAlive != keepAlive) {
      ret = false
      log.error(s"keepAlives not equal: $this - $another")
    }
    if (another.holder != holder) {
      ret = false
      log.error(s"holders not equal: $this - $another")
    }
    // Timeouts are typed Any, so Scala's == compares them, and boxed numbers of different types
    // can still match, such as 5 and 5L.
    if (another.timeout != timeout) {
      ret = false
      log.error(s"timeouts not equal: $this - $another")
    }
    if (another.connectTimeout != connectTimeout) {
      ret = false
      log.error(s"connectTimeouts not equal: $this - $another")
    }
    if (another.body != body) {
      ret = false
      log.error(s"bodies not equal: $this - $another")
    }
    // Maps compare by entries, not by order, so the same headers added in a different order still
    // count as equal.
    if (another.headers != headers) {
      ret = false
      log.error(s"headers not equal: $this - $another")
    }
    if (another.http2 != http2) {
      ret = false
      log.error(s"signs http2 not equal: $this - $another")
    }
    ret
  }

  /**
   * Hashes the fields equals compares, so equal requests hash alike.
   */
  override def hashCode: Int = (url, method, status, keepAlive, holder, timeout, connectTimeout, body, headers, http2).##

}
