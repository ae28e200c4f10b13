/*
 * Parameters for running a scenario factory over a fixed testDuration, starting at startK.
 */
package io.ot

import io.utils.{AnyExtension, MapExtension}

import scala.concurrent.duration._

trait Rel extends AnyExtension with MapExtension {

  val scenario: ScenarioObj
  val testDuration:FiniteDuration
  val startK: Int

}
