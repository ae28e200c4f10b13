package io.ot.builder

class Load(private val ll: Array[_]) {

  def toST(): Array[_] = {
    ll
  }

  /**
   * l is the constructor's array itself; toST makes no copy.
   */
  val l = toST()

  def apply(i: Int) = {
    l(i)
  }

  def length = l.length

  def foreach(f: Any => Unit): Unit = {
    l.foreach(f)
  }

}

object Load {
  def apply(l: Any *) = {
    new Load(l.toArray)
  }
}
