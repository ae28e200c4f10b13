/*
 * Both overloads pack the given scripts into a Load and build a Foreach over a sequence value,
 * with name and counter names.
 */
package io.ot.builder

import io.ot.Script

object Foreach {
  def apply(seq: Any, name: String = "", counterName: String = "")(l: Script*): Foreach = new Foreach(seq, name, new Load(l.toArray), counterName)
  /**
   * Same as the first overload, but the scripts come first and there are no defaults.
   */
  def apply(l: Script*)(seq: Any, name: String, counterName: String): Foreach = new Foreach(seq, name, new Load(l.toArray), counterName)
}

class Foreach(val seq: Any, val name: String, val load: Load, val counterName: String)
