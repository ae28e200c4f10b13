/*
 * Wraps an endpoint and an optional message into a request tagged "receive", shaped as {type:
 * receive, receive: {endpoint, message}}; the message key is left out when null.
 */
package io.ot.builder

import io.ot.{Dict => D}

case class Receive(endpoint : Endpoint, message : Message = null) {
  def make = {
    val ret = D[String, Any]()
    ret("type") = "receive"
    val receive = D[String, Any]("endpoint" -> endpoint.make)
    if (message != null) receive("message") = message.make
    ret("receive") = receive
    ret
  }
}

object Receive {
  def apply(url: String, options: Map[String, Any]) = new Receive(Endpoint(url, options))
  def apply(url: String) = new Receive(Endpoint(url))
}
