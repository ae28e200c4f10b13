/*
 * Open-failure message whose ex, on construction, becomes an ActionException wrapping the given
 * cause.
 */
package io.ot

import io.ot.api.exception.ActionException

case class OpenFailure(var ex: Throwable) { try {throw ActionException("Open Failure", ex)} catch {case e: Throwable => ex = e} }
