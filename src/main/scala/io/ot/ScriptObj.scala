/*
 * Creates Script instances and takes its name from the simple class name minus the last character.
 */
package io.ot

trait ScriptObj{
  def apply(): Script

  def name=this.getClass.getSimpleName.dropRight(1)
}
