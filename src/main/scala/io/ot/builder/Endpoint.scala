/*
 * Builds a keyed entry holding the url, plus the options as "headers" only when they are non-null.
 */
package io.ot.builder

import io.ot.{Dict => D}

case class Endpoint(url : String, options : Map[String, Any] = null) {
  def make = {
    val ret = D[String, Any]()
    ret("url") = url
    if (options != null) ret("headers") = D() ++ options
    ret
  }
}
