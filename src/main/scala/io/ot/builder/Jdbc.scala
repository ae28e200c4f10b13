/*
 * Wraps an endpoint's dictionary under a "jdbc" key beside type "jdbc"; the companion accepts URL
 * and headers.
 */
package io.ot.builder

import io.ot.Dict

import scala.collection.mutable

case class Jdbc(endpoint: Endpoint) {
  def make: mutable.LinkedHashMap[String, Any] = Dict(
    "type" -> "jdbc",
    "jdbc" -> Dict(
      "endpoint" -> endpoint.make
    )
  )
}

object Jdbc {
  def apply(url: String, headers: Map[String, _]): Jdbc =
    Jdbc(Endpoint(
      url,
      headers
    ))
}
