package io.ot

object Types {
  /** A tester's index within its node. */
  type TesterId = Int
  /** A tester's number within the test. */
  type TesterNum = Int
}
