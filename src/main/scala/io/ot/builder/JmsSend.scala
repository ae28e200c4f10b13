/*
 * Builds send JMS requests; URL-based overloads add the connector prefix when missing.
 */
package io.ot.builder

object JmsSend {
  def apply(url: String): Jms = Jms(
    Send(Endpoint(Jms.addPrefix(url)), null)
  )
  /**
   * The endpoint is used as given, with no prefix added.
   */
  def apply(endpoint: Endpoint, message: Message): Jms = Jms(
    Send(endpoint, message)
  )

  def apply(url: String, options: Map[String, _] = null, body: Any = null, headers: Any = null, encoding: String = "UTF-8"): Jms = {
    Jms(
      Send(
        Endpoint(Jms.addPrefix(url), options),
        Message(body, headers, encoding)
      )
    )
  }
}
