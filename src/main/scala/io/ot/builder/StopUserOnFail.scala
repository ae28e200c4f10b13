/*
 * Wraps a Load; the companion apply copies its variable argument list into an array for the Load
 * constructor.
 */
package io.ot.builder

class StopUserOnFail(val load: Load)

object StopUserOnFail {
  def apply(l: Any*): StopUserOnFail = new StopUserOnFail(new Load(l.toArray))
}
