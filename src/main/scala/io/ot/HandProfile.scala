/*
 * Scenario defaulting its (Double, Int) profile, scripts, tester count and pacing reserve to empty
 * or zero.
 */
package io.ot

trait HandProfile extends Scenario {
  def loadProfile:Map[ScriptObj, (Double, Int)] = Map.empty
  def loadScripts:Set[ScriptObj] = Set.empty
  def testersNum: Int = 0
  def pacingReserve = 0.0
}
