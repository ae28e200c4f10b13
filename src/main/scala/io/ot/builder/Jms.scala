/*
 * Builds a JMS request holding a Send or a Receive, converted by RequestConverter under the JMS
 * connector.
 */
package io.ot.builder

import io.ot.RequestConverter
import io.ot.api.OTJms
import io.ot.executors.jms.JMSConnector

object Jms {
  def apply(send: Send): Jms = {
    val ret = new Jms
    ret.send = send
    ret
  }
  def apply(receive: Receive): Jms = {
    val ret = new Jms
    ret.receive = receive
    ret
  }
  def addPrefix(url: String) = if(url.startsWith(JMSConnector.prefix)) url else JMSConnector.prefix + url
}

class Jms extends Request {
  var send: Send = null
  var receive: Receive = null

  /**
   * Send wins when both are set; with neither set, calling make on the null receive throws.
   */
  override def make: OTJms = {
    RequestConverter.toOTRequest(if(send != null) send.make else receive.make, connectorName = JMSConnector.name).asInstanceOf[OTJms]
  }
}
