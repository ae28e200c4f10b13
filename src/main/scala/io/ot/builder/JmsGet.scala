/*
 * Builds a receive JMS request, adding the connector prefix when missing.
 */
package io.ot.builder

object JmsGet {
  def apply(url: String, headers: Map[String, _]): Jms = Jms(
    Receive(Endpoint(Jms.addPrefix(url), headers), null)
  )
}
