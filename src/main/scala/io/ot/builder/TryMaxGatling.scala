/*
 * Holds sub-scripts, a per-TestContext count that may fail validation, and a counter name.
 */
package io.ot.builder

import io.ot.commons.session.TestContext
import io.ot.commons.validation.Validation

case class TryMaxGatling(subScripts: Load, times: TestContext => Validation[Int], counterName: String)
