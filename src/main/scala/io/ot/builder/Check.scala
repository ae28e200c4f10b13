/*
 * Collects check entries into an array, building (request, op, expected) or (request, op) tuples
 * for single checks.
 */
package io.ot.builder

class Check(val list: Array[Serializable])

object Check {
  def apply(list: Serializable*) = 
    new Check(list.toArray)
  def apply(req: String, op: String, expected: Any) = 
    new Check(Array[Serializable]((req, op, expected)))
  def apply(req: String, op: String) = 
    new Check(Array[Serializable]((req, op)))
}
