/*
 * Builds JMS IBM connector requests: the apply methods store a Send or a Receive, and make
 * converts whichever is set through RequestConverter into an OTJmsIBM.
 */
package io.ot.builder

import io.ot.RequestConverter
import io.ot.api.OTJmsIBM
import io.ot.executors.jms.JMSIBMConnector

object JmsIBM {

  def apply(send: Send) = {
    val ret = new JmsIBM()
    ret.send = send
    ret
  }

  def apply(receive: Receive) = {
    val ret = new JmsIBM()
    ret.receive = receive
    ret
  }

  /**
   * Adds the connector prefix only when it is missing, so it is never doubled.
   */
  def addPrefix(url: String) = if (url.startsWith(JMSIBMConnector.prefix)) url else JMSIBMConnector.prefix + url

}

class JmsIBM extends Request {

  var send: Send = null;
  var receive: Receive = null;

  override def make: OTJmsIBM = {
    // Send takes precedence when both fields are set.
    val map = if (send!=null) send.make else receive.make
    RequestConverter.toOTRequest(map, connectorName = JMSIBMConnector.name).asInstanceOf[OTJmsIBM]
  }

}
