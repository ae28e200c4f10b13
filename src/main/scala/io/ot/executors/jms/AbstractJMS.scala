/*
 * Declares the URI-addressed queue operations (send, read, browse, count, clean) that a JMS
 * executor provides.
 */
package io.ot.executors.jms

import io.ot.api.model.SimpleMessage
import javax.jms.Message

trait AbstractJMS {
  def send(uri: String, message: SimpleMessage[_]): SimpleMessage[_]

  def read(uri: String, timeout: Long): SimpleMessage[_]

  def browse(uri: String, timeout: Long, filter: Message => Boolean = _ => true): SimpleMessage[_]

  def count(uri: String): Int

  def clean(uri: String): Int
}
