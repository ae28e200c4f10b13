/*
 * Shuffles arrays in place with the current thread's random generator and returns the same array
 * instance.
 */
package io.utils

import java.util.concurrent.ThreadLocalRandom

object Arrays {

  private def swap[T](array: Array[T], i: Int, j: Int): Unit = {
    val tmp = array(i)
    array(i) = array(j)
    array(j) = tmp
  }

  def shuffle[T](array: Array[T]): Array[T] = shuffle(array, array.length)

  def shuffle[T](array: Array[T], length: Int): Array[T] = {
    // Fisher-Yates shuffle over the first `length` elements, in place
    val rnd = ThreadLocalRandom.current()
    var i = length
    while (i > 1) {
      // nextInt(i) yields 0 to i-1, so an element may stay where it is.
      swap(array, i - 1, rnd.nextInt(i))
      i -= 1
    }
    array
  }
}
