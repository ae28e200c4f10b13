/*
 * Validation exception that keeps its cause, created by ValidationException's two-argument
 * factory.
 */
package io.ot.api.exception

class ValidationExceptionWithThrowable(private val message: String, private val t: Throwable) extends Exception(message, t)
