/*
 * Exception for a failed validation; the companion factories return plain Exception.
 */
package io.ot.api.exception

class ValidationException(private val message: String) extends Exception(message)

object ValidationException {
  def apply(message: String): Exception = new ValidationException(message)

  /**
   * Builds a separate class, not a ValidationException subtype, so code matching on
   * ValidationException won't catch it.
   */
  def apply(message: String, e: Exception): Exception = new ValidationExceptionWithThrowable(message, e)
}
