/*
 * Shorthand that always produces a Receive, first wrapping a URL and its options in an Endpoint.
 */
package io.ot.builder

object Get {
  def apply(endpoint : Endpoint, message : Message = null) = new Receive(endpoint, message)
  def apply(url: String, options: Map[String, Any]) = new Receive(Endpoint(url, options))
  def apply(url: String) = new Receive(Endpoint(url))
}
