package io.ot

import io.utils.{AnyExtension, MapExtension}

import org.slf4j.{Logger, LoggerFactory}

import scala.concurrent.duration._

trait Scenario extends AnyExtension with MapExtension {

  val onlyRead = false

  /**
   * A def, so each call fetches the logger, named after the concrete runtime class rather than
   * Scenario.
   */
  def log:Logger = LoggerFactory.getLogger(this.getClass)

  /**
   * Defaults to the runtime class's simple name; for a Scala object it ends with '$'.
   */
  def name:String = getClass.getSimpleName

  // number of testers to run for this scenario
  def testersNum: Int

  // fix number of requests to be made
  def requestsNum:Int

  // add tester statistics to template data
  def statTemplate = false

  // the period of time before the first opening
  def openThrottle:FiniteDuration

  def accelerationFactor:Int = 2

  // test run immediately, otherwise wait for command
  def runImmediately:Boolean

  // period to show statistics
  def statPeriod: FiniteDuration

  def statRequests: Boolean = true

  def statDeviation: Boolean = true

  // the max share of data selected for appropriate functions. 1 mean that it can contain all data needed for scenario
  def kShareData = 1

  // stop test after first error request
  def stopIfError: Boolean = false

  // start with exit after first error request
  def exitIfError: Boolean = false

  def considerOpening = true
}
