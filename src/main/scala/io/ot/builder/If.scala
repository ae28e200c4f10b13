/*
 * Pairs two script Loads with a condition that checks a TestContext.
 */
package io.ot.builder

import io.ot.commons.session.TestContext
import io.ot.commons.validation._

case class If(thenScripts: Load, elseScripts: Load, condition: TestContext => Validation[Boolean])
