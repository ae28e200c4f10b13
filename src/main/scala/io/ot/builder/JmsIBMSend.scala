/*
 * Builds JMS IBM send requests from a bare URL, from a ready endpoint and message, or from URL,
 * options and message parts.
 */
package io.ot.builder

import io.ot.builder.JmsIBM.addPrefix

object JmsIBMSend {

  def apply(url: String) = {
    val endpoint = Endpoint(addPrefix(url))
    JmsIBM(Send(endpoint, null))
  }

  /**
   * The endpoint URL is used as given, without the prefix.
   */
  def apply(endpoint: Endpoint, message: Message) = {
    JmsIBM(Send(endpoint, message))
  }

  def apply(url: String, options: Map[String, AnyRef] = null, body: AnyRef = null, headers: AnyRef = null, encoding: String = "UTF-8") = {
    JmsIBM(Send(Endpoint(addPrefix(url), options), Message(body, headers, encoding)))
  }

}
