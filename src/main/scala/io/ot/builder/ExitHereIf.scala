/*
 * Holds a condition that checks a TestContext and gives a validated Boolean.
 */
package io.ot.builder

import io.ot.commons.session.TestContext
import io.ot.commons.validation._

case class ExitHereIf(condition: TestContext => Validation[Boolean])
