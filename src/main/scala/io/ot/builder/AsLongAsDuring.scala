/*
 * Holds a loop bounded by both a condition and a duration, each given as a value or as a string
 * name, plus its load, exit flag and counter name.
 */
package io.ot.builder

import scala.concurrent.duration._

class AsLongAsDuring(val cond: () => Boolean,
                     val nameCond: String,
                     val duration: Duration,
                     val nameDur: String,
                     val exitASAP: Boolean,
                     val load: Load,
                     val counterName: String)

object AsLongAsDuring {
  def apply(condition: Any, duration: Any, counterName: String = "", exitASAP: Boolean = true, l: Any*): AsLongAsDuring =
    // The varargs form only reorders its arguments into the sequence form.
    apply(l.toSeq, condition, duration, counterName, exitASAP)

  def apply(l: Seq[Any], condition: Any, duration: Any, counterName: String, exitASAP: Boolean): AsLongAsDuring =
    // For each of condition and duration, either the value field or the name field is set and the
    // other stays null, which gives four combinations; any other type throws a MatchError.
    condition match {
      case cond: Function0[Boolean] @unchecked =>
        duration match {
          case d: Duration =>
            new AsLongAsDuring(cond, null, d, null, exitASAP, new Load(l.toArray), counterName)
          case d: String =>
            new AsLongAsDuring(cond, null, null, d, exitASAP, new Load(l.toArray), counterName)
        }
      case cond: String =>
        duration match {
          case d: Duration =>
            new AsLongAsDuring(null, cond, d, null, exitASAP, new Load(l.toArray), counterName)
          case d: String =>
            new AsLongAsDuring(null, cond, null, d, exitASAP, new Load(l.toArray), counterName)
        }
    }

}
