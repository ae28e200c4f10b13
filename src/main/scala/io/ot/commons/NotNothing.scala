package io.ot.commons

/**
 * Guards against accept-all methods vs Nothing.
 */
trait NotNothing[T] {}

object NotNothing {
  private val Evidence = new NotNothing[Any] {}

  /**
   * Every T shares one memberless instance, so the cast allocates nothing and holds no state.
   */
  implicit def notNothingEv[T](implicit n: T =:= T): NotNothing[T] = Evidence.asInstanceOf[NotNothing[T]]
}
