/*
 * Describes a stepped run of a scenario factory: stepsNumber steps of stepDuration each, startK,
 * stepK, and lastStepDuration defaulting to zero.
 */
package io.ot

import io.utils.{AnyExtension, MapExtension}

import scala.concurrent.duration._

trait Max extends AnyExtension with MapExtension {
  val scenario: ScenarioObj
  val stepsNumber: Int
  val stepDuration: FiniteDuration
  val startK: Int
  val stepK: Int
  def lastStepDuration = 0.seconds
}
