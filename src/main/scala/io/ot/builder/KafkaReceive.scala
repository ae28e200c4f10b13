/*
 * Builds a receive-only Kafka request for a prefixed URL, and headers default to null.
 */
package io.ot.builder

import io.ot.builder.Kafka.addPrefix

object KafkaReceive {

  def apply(url: String, headers: Map[String, AnyRef] = null) = {
    val endpoint = Endpoint(addPrefix(url), headers)
    // todo construct message first
    Kafka(Receive(endpoint, null))
  }

}
