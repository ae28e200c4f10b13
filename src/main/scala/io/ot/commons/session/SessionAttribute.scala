/*
 * Wraps one key of a TestContext and reads its value as a typed result in three ways: throwing
 * when absent, as an Option, or as a Validation. Each read goes through session.attributes, a
 * fresh snapshot of the context's variables.
 */
package io.ot.commons.session

import java.util.NoSuchElementException

import io.ot.commons.session.el.ElMessages

import scala.reflect.ClassTag

import io.ot.commons
import io.ot.commons.NotNothing
import commons.validation.{TypeHelper, Validation, TypeCaster}

final case class SessionAttribute(session: TestContext, key: String) {

  def as[T: TypeCaster: ClassTag: NotNothing]: T =
    session.attributes.get(key) match {
      case Some(value) => TypeHelper.cast[T](key, value)
      case _ => throw new NoSuchElementException(ElMessages.undefinedSessionAttribute(key).message)
    }

  def asOption[T: TypeCaster: ClassTag: NotNothing]: Option[T] =
    session.attributes.get(key).map(value => TypeHelper.cast[T](key, value))

  def validate[T: TypeCaster: ClassTag: NotNothing]: Validation[T] =
    session.attributes.get(key) match {
      case Some(value) => TypeHelper.validate[T](key, value)
      // A missing key gives the undefined-attribute message as the failed Validation instead of
      // throwing.
      case _ => ElMessages.undefinedSessionAttribute(key)
    }
}
