/*
 * Like Max without a step count: scenario factory, stepDuration, startK and stepK, with first and
 * last step durations defaulting to zero.
 */
package io.ot

import io.utils.{AnyExtension, MapExtension}

import scala.concurrent.duration._

trait Stress extends AnyExtension with MapExtension {
  val scenario: ScenarioObj
  val stepDuration: FiniteDuration
  val startK: Int
  val stepK: Int
  def lastStepDuration = 0.seconds
  def firstStepDuration = 0.seconds
}
