/*
 * Builds Kafka send requests from a bare URL, from a ready endpoint and message, or from URL,
 * options and message parts.
 */
package io.ot.builder

import io.ot.builder.Kafka.addPrefix

object KafkaSend {

  def apply(url: String) = {
    val endpoint = Endpoint(addPrefix(url))
    Kafka(Send(endpoint, null))
  }

  /**
   * The endpoint URL is used as given, without the prefix.
   */
  def apply(endpoint: Endpoint, message: Message) = {
    Kafka(Send(endpoint, message))
  }

  def apply(url: String, options: Map[String, AnyRef] = null, body: AnyRef = null, headers: AnyRef = null, encoding: String = "UTF-8") = {
    Kafka(Send(Endpoint(addPrefix(url), options), Message(body, headers, encoding)))
  }

}
