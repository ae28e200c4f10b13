package io.ot.builder

import io.ot.commons.session.TestContext
import io.ot.commons.validation.Validation

/**
 * Plain data holder; continueCondition yields a Validation of a Boolean from a TestContext.
 */
case class Loop(subScripts: Load,
                                 continueCondition: TestContext => Validation[Boolean],
                                 counterName: String,
                                 exitASAP: Boolean,
                                 timeBased: Boolean)
