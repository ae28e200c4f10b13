package io.ot.builder

class DoIf(val cond: () ⇒ Boolean, val nameCond: String, val load: Load)
object DoIf {
  def apply(condition: Any, l: Any*): DoIf = DoIf(l.toSeq, condition)

  /**
    * the condition is either a function or the name of one
    */
  @inline
  def apply(l: Seq[Any], condition: Any): DoIf = condition match {
    // Sets exactly one of cond or nameCond and leaves the other null; any other type throws
    // MatchError.
    case cond: (() ⇒ Boolean) ⇒ new DoIf(cond, null, new Load(l.toArray))
    case cond: String ⇒ new DoIf(null, cond, new Load(l.toArray))
  }

}
