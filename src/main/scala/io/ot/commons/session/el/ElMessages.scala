package io.ot.commons.session.el

import io.ot.commons.validation.Failure

object ElMessages {

  def undefinedSessionAttribute(key: String): Failure = Failure(s"No variable named '$key' is defined in the test context")
}
