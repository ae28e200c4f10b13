/*
 * Mirrors Receive but tags the request "send", nesting the endpoint and any non-null message under
 * a "send" key.
 */
package io.ot.builder

import io.ot.{Dict => D}

case class Send(endpoint : Endpoint, message : Message = null) {
  def make = {
    val ret = D[String, Any]()
    ret("type") = "send"
    val send = D[String, Any]("endpoint" -> endpoint.make)
    if (message != null) send("message") = message.make
    ret("send") = send
    ret
  }
}

object Send {
  def apply(url: String, options: Map[String, Any]) = new Send(Endpoint(url, options))
  def apply(url: String) = new Send(Endpoint(url))
}
