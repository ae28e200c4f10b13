package io.ot.executors.helper

/**
 * prefix is a def, rebuilt on each call: name "q1" gives "q1:".
 */
trait NamePrefix {
  protected val name: String
  /**
    * Alias associated with a destination: the name followed by ':'.
    */

  def prefix = name+":"
}
