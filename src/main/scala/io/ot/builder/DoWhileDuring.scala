/*
 * Builds a loop step holder bounded by both a condition and a duration, each given by value or by
 * name, with the steps packed into a Load.
 */
package io.ot.builder

import scala.concurrent.duration.Duration

class DoWhileDuring(val cond: () ⇒ Boolean, val nameCond: String, val duration: Duration, val nameDur: String, val exitASAP: Boolean, val load: Load, val counterName: String)
object DoWhileDuring {
  def apply(condition: Any, duration: Any, counterName: String = "")(l: Any*): DoWhileDuring = DoWhileDuring(l.toSeq, condition, duration, counterName)

  /**
    * the condition and the duration are each given either by value or by name
    */
  def apply(l: Seq[Any], condition: Any, duration: Any, counterName: String): DoWhileDuring = condition match {
    // The nested matches pick one of four constructor calls: for example, a String condition with
    // a Duration sets nameCond and duration and leaves cond and nameDur null.
    case c: (() ⇒ Boolean) ⇒ duration match {
      // All four branches pass exitASAP as false, and a condition or duration of any other type
      // throws a MatchError.
      case d: Duration ⇒ new DoWhileDuring(c, null, d, null, false, new Load(l.toArray), counterName)
      case n: String ⇒ new DoWhileDuring(c, null, null, n, false, new Load(l.toArray), counterName)
    }
    case s: String ⇒ duration match {
      case d: Duration ⇒ new DoWhileDuring(null, s, d, null, false, new Load(l.toArray), counterName)
      case n: String ⇒ new DoWhileDuring(null, s, null, n, false, new Load(l.toArray), counterName)
    }
  }

}
