/*
 * ThinkTime wraps a single finite duration as a request value.
 */
package io.ot.api

import scala.concurrent.duration.FiniteDuration

case class ThinkTime(duration: FiniteDuration) extends OTRequest
