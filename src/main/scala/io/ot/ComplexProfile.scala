/*
 * Scenario variant declaring a script set, an Int per script, and a pacing reserve.
 */
package io.ot

trait ComplexProfile extends Scenario {
  val loadScripts:Set[ScriptObj]
  val loadProfile:Map[ScriptObj, Int]
  val pacingReserve: Double
}
