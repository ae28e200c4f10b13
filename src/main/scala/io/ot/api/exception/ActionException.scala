/*
 * Exception for a failed action, with an optional cause; companion factories build it but return
 * plain Exception.
 */
package io.ot.api.exception

class ActionException(private val message: String, private val t: Throwable = null) extends Exception(message, t)

object ActionException {
  def apply(message: String): Exception = new ActionException(message)

  def apply(message: String, e: Throwable): Exception = new ActionException(message, e)
}
