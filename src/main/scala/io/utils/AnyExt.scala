/*
 * Converts loosely typed values into specific Scala types by matching on their runtime class. Each
 * converter accepts a fixed set of boxed and primitive forms and throws on anything else. The map
 * and sequence converters throw ActionException, and the scalar converters throw
 * IllegalArgumentException. castTo joins them: it returns a value that already has the requested
 * type, else picks a converter by the target's runtime class, and falls back to a plain class
 * cast.
 */
package io.utils

import io.ot.api.exception.ActionException
import org.slf4j.LoggerFactory

import scala.collection.mutable
import scala.reflect.{ClassTag, classTag}

object AnyExt {

  /**
   * Created on first use, which is only when castTo has to convert a value.
   */
  lazy val log = LoggerFactory.getLogger(this.getClass)

  def dict(src: Any): mutable.LinkedHashMap[String, Any] = {
    src match {
      // Returned as is, so callers mutate the same instance; other maps are copied into a new
      // Dict.
      case value: mutable.LinkedHashMap[String, Any] => value
      // Type arguments are erased, so only the map class is checked, not that keys are Strings.
      case map: Map[String, Any] =>
        io.ot.Dict() ++ map
      // A mutable LinkedHashMap is caught by the first case, so this handles other mutable maps
      // such as HashMap; the copy keeps that map's iteration order.
      case mutableMap: scala.collection.mutable.Map[String, Any] => io.ot.Dict() ++ mutableMap
      // A null src also reaches this case, and src.getClass then throws NullPointerException
      // instead.
      case _ => throw ActionException("unusual type " + src.getClass + " to get dict")
    }
  }

  /**
   * Buffers and Vectors are copied into new arrays. A Scala List is not among the cases, so it
   * throws ActionException.
   */
  def array(src: Any): Array[Any] = src match {
    case value: mutable.Buffer[Any] => value.toArray
    // Only Object arrays match; primitive arrays such as Array[Int] fall through and throw. The
    // matched array is returned without copying.
    case anyArray: Array[Any] => anyArray
    case vector: Vector[Any] => vector.toArray
    // The Java Vector's toArray gives an Object array snapshot, which the buffer rebuilds as an
    // Array[Any].
    case jVector: java.util.Vector[Any] => (mutable.ArrayBuffer[Any]() ++ jVector.toArray).toArray
    case _ => throw ActionException("unusual type " + src.getClass + " to get array")
  }

  /**
   * Accepts the same inputs as array. A List itself is not matched, so passing one throws
   * ActionException.
   */
  def list(src: Any): List[Any] = src match {
    case value: mutable.Buffer[Any] => value.toList
    case anyArray: Array[Any] => anyArray.toList
    case vector: Vector[Any] => vector.toList
    case jVector: java.util.Vector[Any] => (mutable.ArrayBuffer[Any]() ++ jVector.toArray).toList
    case _ => throw ActionException("unusual type " + src.getClass + " to get array")
  }

  /**
   * Char widens by code point, so 'A' gives 65. Floats, doubles and strings are not accepted and
   * throw.
   */
  def long_(src: Any): Long = src match {
    case value: java.lang.Integer => value.longValue
    case value: java.lang.Long => value.longValue
    case value: java.lang.Short => value.longValue
    case value: java.lang.Byte => value.longValue
    case value: Long => value
    case value: Int => value.toLong
    case value: Short => value.toLong
    case value: Byte => value.toLong
    case value: Char => value.toLong
    case _ => throw new IllegalArgumentException(s"Cannot convert $src to Long")
  }

  /**
   * Wider values are truncated, not checked: 4294967297L gives 1.
   */
  def int_(src: Any): Int = src match {
    case value: java.lang.Integer => value.intValue
    case value: java.lang.Long => value.intValue
    case value: java.lang.Short => value.intValue
    case value: java.lang.Byte => value.intValue
    case value: Long => value.toInt
    case value: Int => value
    case value: Short => value.toInt
    case value: Byte => value.toInt
    case value: Char => value.toInt
    case _ => throw new IllegalArgumentException(s"Cannot convert $src to Int")
  }

  /**
   * Narrowing keeps the low 16 bits, so 70000 gives 4464.
   */
  def short_(src: Any): Short = src match {
    case value: java.lang.Integer => value.shortValue
    case value: java.lang.Long => value.shortValue
    case value: java.lang.Short => value.shortValue
    case value: java.lang.Byte => value.shortValue
    case value: Long => value.toShort
    case value: Int => value.toShort
    case value: Short => value
    case value: Byte => value.toShort
    case value: Char => value.toShort
    case _ => throw new IllegalArgumentException(s"Cannot convert $src to Short")
  }

  /**
   * Narrowing keeps the low 8 bits: 300 gives 44.
   */
  def byte_(src: Any): Byte = src match {
    case value: java.lang.Byte => value.byteValue
    case value: java.lang.Integer => value.byteValue
    case value: java.lang.Long => value.byteValue
    case value: java.lang.Short => value.byteValue
    case value: Long => value.toByte
    case value: Int => value.toByte
    case value: Short => value.toByte
    case value: Byte => value
    // Keeps the low 8 bits of the code point.
    case value: Char => value.toByte
    case _ => throw new IllegalArgumentException(s"Cannot convert $src to Byte")
  }

  /**
   * Converts by code point: 65 gives 'A'.
   */
  def char_(src: Any): Char = src match {
    case value: Long => value.toChar
    case value: Int => value.toChar
    case value: Short => value.toChar
    case value: Byte => value.toChar
    case value: Char => value
    case _ => throw new IllegalArgumentException(s"Cannot convert $src to Char")
  }

  /**
   * Byte and Char inputs are not accepted and throw.
   */
  def boolean_(src: Any): Boolean = src match {
    case value: Boolean => value
    // Accepts only "true" or "false" in any case; other text throws IllegalArgumentException.
    case value: String => value.toBoolean
    // Any nonzero number counts as true, so 2 gives true.
    case value: Long => value != 0
    case value: Int => value != 0
    case value: Short => value != 0
    case _ => throw new IllegalArgumentException(s"Cannot convert $src to Boolean")
  }

  /**
   * Byte and Char inputs throw. A string that isn't a number throws NumberFormatException. Longs
   * above 2^53 lose precision: 9007199254740993L gives 9007199254740992.0.
   */
  def double_(src: Any): Double = src match {
    case value: Double => value
    case value: Float => value.toDouble
    case value: String => value.toDouble
    case value: Long => value.toDouble
    case value: Int => value.toDouble
    case value: Short => value.toDouble
    case _ => throw new IllegalArgumentException(s"Cannot convert $src to Double")
  }

  /**
   * Narrowing a Double can overflow, so 1e40 gives Infinity. Longs lose precision too: 16777217L
   * gives 16777216.0.
   */
  def float_(src: Any): Float = src match {
    case value: Double => value.toFloat
    case value: Float => value
    case value: String => value.toFloat
    case value: Long => value.toFloat
    case value: Int => value.toFloat
    case value: Short => value.toFloat
    case _ => throw new IllegalArgumentException(s"Cannot convert $src to Float")
  }

  /**
   * A Double is converted through its shortest decimal text, so 0.1 gives exactly 0.1.
   */
  def bigDecimal(src: Any): BigDecimal = src match {
    case value: Double => BigDecimal(value)
    // Widening first keeps the float's binary error: 0.1f becomes 0.10000000149011612.
    case value: Float => BigDecimal(value.toDouble)
    // Only Scala's BigDecimal matches here; a java.math.BigDecimal falls through and throws.
    case value: BigDecimal => value
    case value: String => BigDecimal(value)
    case value: Long => BigDecimal(value)
    case value: Int => BigDecimal(value)
    case value: Short => BigDecimal(value.toInt)
    case value: Byte => BigDecimal(value.toInt)
    case value: Char => BigDecimal(value.toInt)
    case _ => throw new IllegalArgumentException(s"Cannot convert $src to BigDecimal")
  }

  /**
   * Tries a direct match first, then converts by target class; the last branch throws
   * ClassCastException when the value is not an instance.
   */
  def castTo[T: ClassTag](value: Any): T = {
    value match {
      // The ClassTag checks only the runtime class, so for T = Int a boxed Integer matches, and
      // for generic T the type arguments are not checked.
      case v: T => return v
      // For a primitive T this yields its zero value, e.g. 0 for Int.
      case null => return null.asInstanceOf[T]
      case _ =>
    }

    val desiredClass = classTag[T].runtimeClass
    val clazz = classTag[T].runtimeClass

    // The message is logged at warn level, but only when the logger has debug enabled.
    if (log.isDebugEnabled())
      log.warn(s"try value $value:${
        value.getClass
      } cast to $desiredClass")
    // Any non-null value converts through toString, so 42 gives "42".
    if (desiredClass == classOf[String])
      value.toString.asInstanceOf[T]
    else if (desiredClass == classOf[Int])
      int_(value).asInstanceOf[T]
    else if (desiredClass == classOf[Long])
      long_(value).asInstanceOf[T]
    else if (desiredClass == classOf[Short])
      short_(value).asInstanceOf[T]
    else if (desiredClass == classOf[Byte])
      byte_(value).asInstanceOf[T]
    else if (desiredClass == classOf[Char])
      char_(value).asInstanceOf[T]
    else if (desiredClass == classOf[Float])
      float_(value).asInstanceOf[T]
    else if (desiredClass == classOf[Double])
      double_(value).asInstanceOf[T]
    else if (desiredClass == classOf[Boolean])
      boolean_(value).asInstanceOf[T]
    else if (desiredClass == classOf[BigDecimal])
      bigDecimal(value).asInstanceOf[T]
    else if (classTag[T].runtimeClass.isArray)
      array(value).asInstanceOf[T]
    else if (classOf[scala.collection.Seq[_]].isAssignableFrom(clazz) && !classOf[String].isAssignableFrom(clazz))
      list(value).asInstanceOf[T]
    else
      // Map targets are not routed to dict, so a value that is not already an instance of the
      // target class fails here.
      desiredClass.cast(value).asInstanceOf[T]
  }
}
