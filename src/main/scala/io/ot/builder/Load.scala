package io.ot.builder

class Load(private val steps: Array[_]) {

  def toArray(): Array[_] = {
    steps
  }

  /**
   * l is the constructor's array itself; toArray makes no copy.
   */
  val l = toArray()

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
