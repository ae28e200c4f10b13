/*
 * Scenario bound to one script, with rps and rph defaulting to zero.
 */
package io.ot

trait DebugScenario extends Scenario {

  val script:ScriptObj
  def rps:Double = 0
  def rph:Int = 0

}
