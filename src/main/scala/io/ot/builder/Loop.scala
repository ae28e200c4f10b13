package io.ot.builder

import io.ot.commons.session.TestContext
import io.ot.commons.validation.Validation

/**
 * Plain data holder; continueCondition yields a Validation from a TestContext, not a Boolean.
 */
private[builder] case class Loop(subScripts: Load,
                                 continueCondition: TestContext => Validation[Any],
                                 counterName: String,
                                 exitASAP: Boolean,
                                 timeBased: Boolean)
