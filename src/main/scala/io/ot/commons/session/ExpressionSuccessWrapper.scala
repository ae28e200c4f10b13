package io.ot.commons.session

import io.ot.commons.validation.{Success, Validation}

/**
 * `x.expressionSuccess` is an expression that ignores the context and always gives Success(x).
 */
implicit class ExpressionSuccessWrapper[T](val value: T) extends AnyVal {
  def expressionSuccess: TestContext => Validation[T] = {
    val result = Success(value)
    _ => result
  }
}
