/*
 * Builds a receive-only JMS IBM request for a URL, adding the connector prefix.
 */
package io.ot.builder

import io.ot.builder.JmsIBM.addPrefix

object JmsIBMReceive {

  def apply(url: String, headers: Map[String, AnyRef]) = {
    val endpoint = Endpoint(addPrefix(url), headers)
    // todo construct message first
    JmsIBM(Receive(endpoint, null))
  }

}
