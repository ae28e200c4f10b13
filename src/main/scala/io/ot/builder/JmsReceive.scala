/*
 * Identical to JmsGet: receive request, connector prefix added only if missing.
 */
package io.ot.builder

object JmsReceive {
  def apply(url: String, headers: Map[String, _]): Jms = Jms(
    Receive(Endpoint(Jms.addPrefix(url), headers), null)
  )
}
