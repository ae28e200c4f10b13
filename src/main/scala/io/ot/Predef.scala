package io.ot

object Predef {
  /** A count that is never negative, such as the share of data a tester takes. */
  type PosInt = Int
  /** A System.nanoTime value. */
  type Timestamp = Long
}
