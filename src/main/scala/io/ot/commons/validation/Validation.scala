package io.ot.commons.validation

import scala.util.control.NonFatal

/**
 * Result of a step that can fail without throwing: a Success with a value or a Failure with a
 * message. Failures pass through map and flatMap untouched, so a for-comprehension stops at the
 * first one.
 */
sealed trait Validation[+T] {

  def map[A](f: T => A): Validation[A]

  def flatMap[A](f: T => Validation[A]): Validation[A]
}

final case class Success[+T](value: T) extends Validation[T] {

  override def map[A](f: T => A): Validation[A] = Success(f(value))

  override def flatMap[A](f: T => Validation[A]): Validation[A] = f(value)
}

final case class Failure(message: String) extends Validation[Nothing] {

  override def map[A](f: Nothing => A): Validation[A] = this

  override def flatMap[A](f: Nothing => Validation[A]): Validation[A] = this
}

object Validation {

  /**
   * Validation elements give their values and any other element is kept as it is, in the same
   * order. The first Failure met is the result.
   */
  def sequenceMixed(values: Seq[Any]): Validation[Seq[Any]] =
    values.collectFirst { case f: Failure => f } match {
      case Some(failure) => failure
      case _ =>
        Success(values.map {
          case Success(value) => value
          case other => other
        })
    }
}

extension [T](value: T) {
  def success: Validation[T] = Success(value)
}

/**
 * Runs f and turns a non-fatal exception thrown by it into a Failure whose message is shaped by
 * errMapper.
 */
def safely[T](errMapper: String => String = identity)(f: => Validation[T]): Validation[T] =
  try {
    f
  } catch {
    case NonFatal(e) =>
      val message = if (e.getMessage == null) e.getClass.getName else e.getMessage
      Failure(errMapper(message))
  }
