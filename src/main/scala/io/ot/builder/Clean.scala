/*
 * Builds a clean request as a nested dictionary whose endpoint holds the url, then converts it to
 * an OTRequest.
 */
package io.ot.builder

import io.ot.api.OTRequest
import io.ot.{Dict, RequestConverter}

class Clean(url: String, path: String = null) extends Request {
  def make: OTRequest = {
    val req = Dict[String, Any]("type" -> "clean")

    val endpoint = Dict[String, Any]("url" -> url)
    req("endpoint") = endpoint

    // The path header is added only when a path is given.
    if (path != null) {
      val headers = Dict("path" -> path)
      endpoint("headers") = headers
    }

    RequestConverter toOTRequest req
  }
}

object Clean {
  def apply(url: String, path: String = null) = new Clean(url, path)
}
