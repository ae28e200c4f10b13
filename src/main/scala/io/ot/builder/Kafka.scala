/*
 * Builds Kafka connector requests: the apply methods store a Send or a Receive, and make converts
 * whichever is set through RequestConverter into an OTKafka.
 */
package io.ot.builder

import io.ot.RequestConverter
import io.ot.api.OTKafka
import io.ot.executors.KafkaConnector

object Kafka {

  def apply(send: Send) = {
    val ret = new Kafka()
    ret.send = send
    ret
  }

  def apply(receive: Receive) = {
    val ret = new Kafka()
    ret.receive = receive
    ret
  }

  /**
   * Adds the connector prefix only when it is missing, so it is never doubled.
   */
  def addPrefix(url: String) = if (url.startsWith(KafkaConnector.prefix)) url else KafkaConnector.prefix + url

}

class Kafka extends Request {

  var send: Send = null;
  var receive: Receive = null;

  override def make: OTKafka = {
    // Send takes precedence when both fields are set.
    val map = if (send!=null) send.make else receive.make
    RequestConverter.toOTRequest(map, connectorName = KafkaConnector.name).asInstanceOf[OTKafka]
  }

}
