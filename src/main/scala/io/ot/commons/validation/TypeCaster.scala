package io.ot.commons.validation

import java.nio.charset.StandardCharsets

import scala.reflect.{ClassTag, classTag}

/**
 * Turns a stored value of any type into a T. Strings are converted where the target has a text
 * form ("5" into an Int, text into bytes); other targets accept only values of their own type.
 */
trait TypeCaster[T] {

  /**
   * @return the value as a T, or a Failure giving the reason.
   */
  def validate(value: Any): Validation[T]
}

trait LowPriorityTypeCasters {

  /**
   * Accepts only values of T itself; a primitive T also accepts its boxed class. null is kept for
   * reference types.
   */
  implicit def genericTypeCaster[T](implicit ct: ClassTag[T]): TypeCaster[T] = new TypeCaster[T] {
    private val clazz = TypeHelper.boxed(ct.runtimeClass)

    override def validate(value: Any): Validation[T] = value match {
      case null if !ct.runtimeClass.isPrimitive => Success(null.asInstanceOf[T])
      case v if v != null && clazz.isInstance(v) => Success(v.asInstanceOf[T])
      case v => Failure(TypeHelper.wrongType(v, ct.runtimeClass))
    }
  }
}

object TypeCaster extends LowPriorityTypeCasters {

  implicit val anyCaster: TypeCaster[Any] = new TypeCaster[Any] {
    override def validate(value: Any): Validation[Any] = Success(value)
  }

  implicit val stringCaster: TypeCaster[String] = new TypeCaster[String] {
    override def validate(value: Any): Validation[String] = value match {
      case null => Success(null)
      case s: String => Success(s)
      case v => Success(v.toString)
    }
  }

  implicit val intCaster: TypeCaster[Int] = new TypeCaster[Int] {
    override def validate(value: Any): Validation[Int] = value match {
      case i: Int => Success(i)
      case s: Short => Success(s.toInt)
      case b: Byte => Success(b.toInt)
      case l: Long if l.isValidInt => Success(l.toInt)
      case s: String =>
        s.trim.toIntOption match {
          case Some(i) => Success(i)
          case _ => Failure(s"'$s' is not an Int")
        }
      case v => Failure(TypeHelper.wrongType(v, classOf[Int]))
    }
  }

  implicit val bytesCaster: TypeCaster[Array[Byte]] = new TypeCaster[Array[Byte]] {
    override def validate(value: Any): Validation[Array[Byte]] = value match {
      case null => Success(null)
      case b: Array[Byte] => Success(b)
      case s: String => Success(s.getBytes(StandardCharsets.UTF_8))
      case v => Failure(TypeHelper.wrongType(v, classOf[Array[Byte]]))
    }
  }
}

object TypeHelper {

  /**
   * Same as validate, but a value that cannot become a T throws ClassCastException.
   */
  def cast[T: TypeCaster: ClassTag](key: String, value: Any): T =
    validate[T](key, value) match {
      case Success(v) => v
      case Failure(message) => throw new ClassCastException(message)
    }

  /**
   * The value stored under key as a T; a Failure names the key, the target type and the reason.
   */
  def validate[T: TypeCaster: ClassTag](key: String, value: Any): Validation[T] =
    implicitly[TypeCaster[T]].validate(value) match {
      case Failure(message) =>
        Failure(s"Can't cast attribute '$key' into ${typeName(classTag[T].runtimeClass)}: $message")
      case ok => ok
    }

  private[validation] def wrongType(value: Any, target: Class[?]): String =
    if (value == null) s"null is not a ${typeName(target)}"
    else s"value '$value' of ${value.getClass.getName} is not a ${typeName(target)}"

  /**
   * The Scala name of a primitive (int gives Int), the simple name of any other class.
   */
  private[ot] def typeName(clazz: Class[?]): String =
    if (clazz.isPrimitive) clazz.getName.capitalize else clazz.getSimpleName

  private[validation] def boxed(clazz: Class[?]): Class[?] = clazz match {
    case java.lang.Integer.TYPE => classOf[java.lang.Integer]
    case java.lang.Long.TYPE => classOf[java.lang.Long]
    case java.lang.Double.TYPE => classOf[java.lang.Double]
    case java.lang.Float.TYPE => classOf[java.lang.Float]
    case java.lang.Boolean.TYPE => classOf[java.lang.Boolean]
    case java.lang.Short.TYPE => classOf[java.lang.Short]
    case java.lang.Byte.TYPE => classOf[java.lang.Byte]
    case java.lang.Character.TYPE => classOf[java.lang.Character]
    case java.lang.Void.TYPE => classOf[scala.runtime.BoxedUnit]
    case other => other
  }
}
