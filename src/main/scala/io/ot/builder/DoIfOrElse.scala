/*
 * Builds an if/else step holder: the condition, given as a function or as a name, fills either
 * cond or nameCond and leaves the other null, and each branch's steps are packed into their own
 * Load.
 */
package io.ot.builder

class DoIfOrElse(val cond: () ⇒ Boolean, val nameCond: String, val thenLoad: Load, val elseLoad: Load)
object DoIfOrElse {
  def apply(condition: Any)(thenSeq: Any*)(elseSeq: Any*): DoIfOrElse = DoIfOrElse(thenSeq.toSeq, elseSeq.toSeq, condition)

  /**
    * the condition is either a function or the name of one
    */
  @inline
  def apply(thenSeq: Seq[Any], elseSeq: Seq[Any], condition: Any): DoIfOrElse = condition match {
    // A condition of any type other than a function or a String fits neither case and throws a
    // MatchError.
    case cond: (() ⇒ Boolean) ⇒ new DoIfOrElse(cond, null, new Load(thenSeq.toArray), new Load(elseSeq.toArray))
    case cond: String ⇒ new DoIfOrElse(null, cond, new Load(thenSeq.toArray), new Load(elseSeq.toArray))
  }

}
