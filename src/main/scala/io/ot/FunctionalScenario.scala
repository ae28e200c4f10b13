/*
 * Defaults a debug scenario to one tester, one request, zero opening throttle, 10-second
 * statistics and stopping at the first error.
 */
package io.ot

import scala.concurrent.duration._

trait FunctionalScenario extends DebugScenario {
  def testersNum: Int = 1
  def requestsNum: Int = 1
  def openThrottle = 0.seconds
  def runImmediately = false
  def statPeriod = 10.seconds
  override def stopIfError = true
}
