/*
 * JMS IDs are read from the JMSMessageID and JMSCorrelationID options, with the two listId entries
 * as the defaults.
 */
package io.ot.api

import io.utils.MapExt

trait JMS extends Options {
  def listId: (String, String)

  def method: MethodType

  def endpoint: String

  def hexCorrId: String

  def getJMSMessageID: String = MapExt.getOrElse[String](options, listId._1, "JMSMessageID")

  def getJMSCorrelationID: String = MapExt.getOrElse[String](options, listId._2, "JMSCorrelationID")
}
