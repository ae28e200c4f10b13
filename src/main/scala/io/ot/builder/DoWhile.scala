/*
 * Builds a loop step holder: its steps are packed into a Load, and its condition, a function or a
 * name, fills either cond or nameCond while the other stays null.
 */
package io.ot.builder

class DoWhile(val cond: () ⇒ Boolean, val nameCond: String, val exitASAP: Boolean, val load: Load, val counterName: String)
object DoWhile {
  def apply(condition: Any, counterName: String = "")(l: Any*): DoWhile = DoWhile(l.toSeq, condition, counterName)

  /**
    * the condition is either a function or the name of one
    */
  @inline
  def apply(l: Seq[Any], condition: Any, counterName: String): DoWhile = condition match {
    // Both factory branches set exitASAP to false.
    case cond: (() ⇒ Boolean) ⇒ new DoWhile(cond, null, false, new Load(l.toArray), counterName)
    case cond: String ⇒ new DoWhile(null, cond, false, new Load(l.toArray), counterName)
  }

}
