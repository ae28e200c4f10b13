/*
 * Converts between nested mutable dictionaries (ot.Dict, with mutable.Buffer for lists) and
 * several other forms: Typesafe HOCON config, HOCON-like text, JSON text, W3C DOM XML nodes and
 * XML text. It also provides dotted-path lookup, insertion and deletion, recursive leaf visiting,
 * mapping and deep copying. Most routines recurse through the same container cases: ot.Dict,
 * immutable Map, immutable List and mutable.Buffer. Leaf values pass through unchanged or are
 * rendered by type. The only shared state is the logger and the quote character q. convert builds
 * its nested result through put, which turns each dotted config path into a chain of child
 * dictionaries.
 */
package io.utils

import java.time.{Duration, ZonedDateTime}
import java.time.format.DateTimeFormatter

import com.typesafe.config._
import io.ot
import io.utils.AnyExt.castTo
import org.slf4j.{Logger, LoggerFactory}
import org.w3c.dom.{Node, NodeList}

import scala.collection.immutable
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.reflect.ClassTag
import scala.xml.{PrettyPrinter, XML}

/**
 * Helper class for [[mutable.LinkedHashMap]]
 */
object MapExt {
  lazy val log: Logger = LoggerFactory.getLogger(getClass)
  /**
   * Double-quote character; concatenating it with a String yields a String, which is how the text
   * writers wrap quoted values.
   */
  val q = '\"'

  /**
   * Recursively turns a config value into this object's containers: a list becomes a Buffer and an
   * object becomes an ot.Dict. Other values use the library's plain unwrapped form. Without this
   * step, nested values would stay Java collections.
   */
  private def unwrappedValue(value: ConfigValue): Any = {
    value match {
      case list: ConfigList =>
        val ret = mutable.Buffer[Any]()
        list.forEach { value =>
          ret += unwrappedValue(value)
        }
        ret
      // config entrySet only yields leaf paths, so this case matters mainly for objects nested
      // inside lists.
      case o: ConfigObject =>
        MapExt.convert(o.toConfig)
      case _ =>
        value.unwrapped
    }
  }

  /**
   * Convert HOCON (Typesafe config) to LinkedHashMap
   *
   * @param config Typesafe config
   * @return Equivalent of Map
   */
  def convert(config: Config): ot.Dict = {
    // Each entry key is a dotted path such as "a.b.c"; putOrUpdateVariable splits it and creates
    // the intermediate dictionaries, rebuilding the nesting that entrySet flattened.
    val variables: ot.Dict = ot.Dict()
    config.entrySet().forEach { entry =>
      MapExt.putOrUpdateVariable(entry.getKey, unwrappedValue(entry.getValue), variables)
    }
    variables
  }

  /**
   * Try convert HOCON string to LinkedHashMap
   *
   * @param src HOCON as string
   * @return Equivalent of Map
   */
  def convert(src: String): ot.Dict = {
    // Parse failures are logged together with the full source text and then rethrown unchanged, so
    // callers still see the original exception.
    try {
      val conf = ConfigFactory.parseString(src)
      MapExt.convert(conf)
    } catch {
      case e: Throwable => log.error(src, e); throw e
    }
  }

  /**
   * Logs a list as an indented tree. Nested lists extend the prefix with ": ", strings are wrapped
   * in single quotes, and dictionaries are handed to printMap with the current prefix.
   */
  def printList(l: mutable.Buffer[Any], deep: String = ""): Unit = {
    l.foreach {
      case s: ot.Dict => printMap(s, deep)
      case s: mutable.Buffer[Any] =>
        val deep2 = deep + ": "
        log.info(deep2)
        printList(s, deep2)
      case s: String =>
        log.info(deep + "'" + s + "'")
      case d =>
        log.info(deep + d)
    }
  }

  /**
   * Logs each entry of a dictionary. Nested dictionaries log their key and then indent by four
   * spaces; buffers log "key: " and pass it on as the prefix for their elements.
   */
  def printMap(m: ot.Dict, deep: String = ""): Unit = {
    m.foreach {
      case (k, v) =>
        v match {
          case s: ot.Dict =>
            log.info(deep + k)
            printMap(s, deep + "    ")
          case s: mutable.Buffer[Any] =>
            val deep2 = deep + k + ": "
            log.info(deep2)
            printList(s, deep2)
          case s: String => log.info(deep + k + " -> '" + s + "'")
          case _ => log.info(deep + k + " -> " + v)
        }
    }
  }

  /**
   * Builds a multi-line text view of any nested value, adding two spaces of indent per level. Type
   * arguments in these patterns are erased, so matching depends only on the collection class.
   */
  def mkString(v: Any, deep: String = ""): String = {
    v match {
      case m: collection.immutable.Map[String, Any] =>
        m.map {
          case (k, v) =>
            val sub = mkString(v, deep + "  ")
            deep + "  " + k + " -> " + sub
        }.mkString(deep + "{\n", "\n", "}\n")
      case m: ot.Dict =>
        m.map {
          case (k, v) =>
            val sub = mkString(v, deep + "  ")
            deep + "  " + k + " -> " + sub
        }.mkString(deep + "{\n", "\n", "}\n")
      case m: immutable.List[Any] =>
        m.map(mkString(_, deep + "  ")).mkString(deep + "[\n", "\n", "]\n")
      case m: immutable.Vector[Any] =>
        m.map(mkString(_, deep + "  ")).mkString(deep + "[\n", "\n", "]\n")
      case m: java.util.Vector[Any] =>
        val b = mutable.Buffer[String]()
        m.forEach { i =>
          b += mkString(i, deep + "  ")
        }
        b.mkString(deep + "[\n", "\n", "]\n")
      case m: mutable.Buffer[Any] =>
        m.map(mkString(_, deep + "  ")).mkString(deep + "[\n", "\n", "]\n")
      case s: String =>
        // A string containing "</" is tried as XML and pretty-printed at width 150 with indent 4;
        // if parsing throws, it falls back to plain double quotes.
        if (s.contains("</")) {
          try {
            val xml = XML.loadString(s)

            val printer = new PrettyPrinter(150, 4)
            printer.format(xml)
          } catch {
            case _: Throwable => "\"" + s + "\""
          }
        } else {
          "\"" + s + "\""
        }
      case d => String.valueOf(d)
    }
  }

  /**
   * Depth-first visit: op is called only for leaf values, never for the dictionaries or buffers
   * that contain them.
   */
  def doWithList(l: mutable.Buffer[Any], op: Any => Unit): Unit = {
    l.foreach {
      case ml: ot.Dict => doWithMap(ml, op)
      case ll: mutable.Buffer[Any] => doWithList(ll, op)
      case x => op(x)
    }
  }

  def doWithMap(m: ot.Dict, op: Any => Unit): Unit = {
    m.foreach {
      case (_, mv: ot.Dict) => doWithMap(mv, op)
      case (_, lv: mutable.Buffer[Any]) => doWithList(lv, op)
      case (_, x) => op(x)
    }
  }

  /**
   * Unlike the Buffer variant, this one also descends into immutable Maps found in the list,
   * casting their keys to String.
   */
  def doWithList(l: immutable.List[Any], op: Any => Unit): Unit = {
    l.foreach {
      case ml: collection.immutable.Map[Any, Any] => doWithMap(ml.asInstanceOf[collection.immutable.Map[String, Any]], op)
      case ll: mutable.Buffer[Any] => doWithList(ll, op)
      case x => op(x)
    }
  }

  /**
   * Only ot.Dict and Buffer values are descended into here; a nested immutable Map or List is
   * handed to op as a leaf.
   */
  def doWithMap(m: collection.immutable.Map[String, Any], op: Any => Unit): Unit = {
    m.foreach {
      case (_, mv: ot.Dict) => doWithMap(mv, op)
      case (_, lv: mutable.Buffer[Any]) => doWithList(lv, op)
      case (_, x) => op(x)
    }
  }

  /**
   * Returns a new Buffer with op applied to every leaf; nested dictionaries go through mapWithMap,
   * which rewrites them in place.
   */
  def mapWithList(l: mutable.Buffer[Any], op: Any => Any): Any = {
    val ret = mutable.Buffer[Any]()
    l.foreach {
      case ml: ot.Dict => ret += mapWithMap(ml, op)
      case ll: mutable.Buffer[Any] => ret += mapWithList(ll, op)
      case x => ret += op(x)
    }
    ret
  }

  /**
   * Replaces every value of m with its mapped result and returns the same m, so the caller's
   * dictionary is modified rather than copied.
   */
  def mapWithMap(m: ot.Dict, op: Any => Any): Any = {
    m.foreach {
      case (k, mv: ot.Dict) => m(k) = mapWithMap(mv, op)
      case (k, lv: mutable.Buffer[Any]) => m(k) = mapWithList(lv, op)
      case (k, x) => m(k) = op(x)
    }
    m
  }

  /**
   * Deep-copies the container structure; leaf values are shared between the copy and the source.
   */
  def clone(l: mutable.Buffer[Any]): mutable.Buffer[Any] = {
    val ret = mutable.Buffer[Any]()
    l.foreach {
      case ml: ot.Dict => ret += clone(ml)
      case ll: mutable.Buffer[Any] => ret += clone(ll)
      case x => ret += x
    }
    ret
  }

  /**
   * m.clone copies only the top level, so each nested dictionary or buffer is then replaced with
   * its own recursive copy.
   */
  def clone(m: ot.Dict): ot.Dict = {
    val c = m.clone()
    c.foreach {
      case (k, mv: ot.Dict) => c(k) = clone(mv)
      case (k, lv: mutable.Buffer[Any]) => c(k) = clone(lv)
      case _ =>
    }
    c
  }

  /**
   * Get Map value from Map
   *
   * @param set Root Map
   * @param path List of key
   * @return Map value
   */
  def getMap(set: ot.Dict, path: List[String]): ot.Dict = get(set, path)

  /**
   * Single-key form of the path-based gt below.
   */
  def gt[T](set: ot.Dict, path: String, ex: Throwable)(implicit ct: ClassTag[T]): T = {
    val ret: T = got(set, path :: Nil)
    if (ret == null) throw ex else ret
  }

  /**
   * Get non null value from map, when null throw exception
   *
   * @param set  Root Map
   * @param path List of key
   * @param ex   Exception for throwing when result is null
   * @return Value
   */
  @throws[Throwable]
  def gt[T](set: ot.Dict, path: List[String], ex: Throwable)(implicit ct: ClassTag[T]): T = {
    // got turns any missing key into null, and that null is replaced by the caller-supplied
    // exception.
    val ret: T = got(set, path)
    if (ret == null) throw ex else ret
  }

  /**
   * Get value from map, when path not contains in map throws an Exception
   *
   * @param set  Root Map
   * @param path List of key
   * @return Value
   */
  def get[T](set: ot.Dict, path: List[String])(implicit ct: ClassTag[T]): T = {
    // Walks the path one key at a time, treating each intermediate value as an ot.Dict. done
    // records the keys already resolved so the error message can report where the lookup stopped.
    var ret: Any = set
    val done = mutable.Buffer[String]()
    path.foreach { el =>
      try {
        ret = ret.asInstanceOf[ot.Dict].apply(el)
        done += el
      } catch {
        // Any failure, whether a lookup on a missing key or a cast of a non-dictionary, is
        // rethrown with context. For path a.b.c failing at b, d is "a", r is "b.c", and the
        // message ends "' in a of b.c".
        case t: Throwable =>
          val d = done.mkString("", ".", "")
          val r = path.drop(done.size).mkString("", ".", "")
          throw new Exception(t.getMessage + "' in " + d + " of " + r)
      }
    }

    castTo[T](ret)
  }

  def getMap(set: ot.Dict, path: String): ot.Dict = get(set, path :: Nil)

  def getMapString(set: ot.Dict, path: String): mutable.LinkedHashMap[String, String] = get(set, path :: Nil)

  def gotMapString(set: ot.Dict, path: String): mutable.LinkedHashMap[String, String] = got(set, path :: Nil)

  def getListMap(set: ot.Dict, path: String): mutable.Buffer[ot.Dict] = getListMap(set, path :: Nil)

  def getListMap(set: ot.Dict, path: List[String]): mutable.Buffer[ot.Dict] = get(set, path)

  def getListString(set: ot.Dict, path: String): mutable.Buffer[String] = getListString(set, path :: Nil)

  def getListString(set: ot.Dict, path: List[String]): mutable.Buffer[String] = get(set, path)

  /**
   * The explicit type argument makes castTo target Long.
   */
  def getLong(set: ot.Dict, path: List[String]): Long = get[Long](set, path)

  def getLong(set: ot.Dict, path: String): Long = get[Long](set, path)

  def get[T](set: ot.Dict, path: String)(implicit ct: ClassTag[T]): T = get(set, path :: Nil)

  def getString(set: ot.Dict, path: String): String = getString(set, path :: Nil)

  def getString(set: ot.Dict, path: List[String]): String = get(set, path)

  def getInt(set: ot.Dict, path: String): Int = get(set, path :: Nil)

  /**
   * Get value from map, when path not contains in map return null pointer
   *
   * @param set  Root Map
   * @param path Key
   * @return Sub map as Map or null when not exists path
   */
  def gotMap(set: ot.Dict, path: String): ot.Dict = gotMap(set, path :: Nil)

  /**
   * Wraps the null-on-missing lookup in an Option: None when any key on the path is absent.
   */
  def getOptionMap(set: ot.Dict, path: String): Option[ot.Dict] = nullToOption(gotMap(set, path :: Nil))

  /**
   * Get Map value from Map
   *
   * @param set  Root Map
   * @param path List of key
   * @return Map value, or null when not exists
   */
  def gotMap(set: ot.Dict, path: List[String]): ot.Dict = got(set, path)

  /**
   * Get value from map, when not exists return null pointer
   *
   * @param set  Root Map
   * @param path List of key
   * @return Value or null when not exists path...
   */
  def got[T](set: ot.Dict, path: List[String])(implicit ct: ClassTag[T]): T = {
    // Once ret becomes null it stays null, because later keys are skipped; any exception during a
    // step also sets it to null, so this never throws for a bad path.
    var ret: Any = set
    path.foreach { el =>
      try {
        if (ret != null) ret = ret.asInstanceOf[ot.Dict].apply(el)
      } catch {
        case _: Throwable => ret = null
      }
    }

    castTo(ret)
  }

  def nullToOption[T <: AnyRef](a: T): Option[T] = if (a == null) None else Some(a)

  def gotListMap(set: ot.Dict, path: List[String]): mutable.Buffer[ot.Dict] =
    got(set, path)

  def got[T](set: ot.Dict, path: String)(implicit ct: ClassTag[T]): T = got(set, path :: Nil)

  def gotListMap(set: ot.Dict, path: String): mutable.Buffer[ot.Dict] = got(set, path)

  def gotListString(set: ot.Dict, path: String): mutable.Buffer[String] = gotListString(set, path :: Nil)

  def gotListString(set: ot.Dict, path: List[String]): mutable.Buffer[String] = got(set, path)

  def gotString(set: ot.Dict, path: String): String = gotString(set, path :: Nil)

  def getOptionString(set: ot.Dict, path: String): Option[String] = nullToOption(gotString(set, path :: Nil))

  def gotString(set: ot.Dict, path: List[String]): String = got[String](set, path)

  def getOrElse[T](set: ot.Dict, value: T, path: String)(implicit ct: ClassTag[T]): T = {
    getOrElse(set, value, path :: Nil)
  }

  def getOrElse[T](set: ot.Dict, value: T, path: List[String])(implicit ct: ClassTag[T]): T = {
    // The default is returned only when the lookup yields null, so a value that is present is
    // always preferred over value.
    val t: T = got(set, path)
    if (t == null) value else t
  }

  def putOrUpdateVariable(name: String, value: Any, set: ot.Dict): Unit = {
    put(name, value, set)
  }

  /**
   * Put or replace variable
   *
   * @param name  Key
   * @param value Value
   * @param set   Root Map
   */
  def put(name: String, value: Any, set: ot.Dict): Unit = {
    // Splits the name on dots. Every key except the last names a child dictionary, and a missing
    // one is created. Example: put("a.b.c", 1, {}) leaves {a: {b: {c: 1}}}.
    val path = name.split("\\.")
    var target = set

    var i = 0
    while (i < path.length) {
      val el = path(i)
      if (i == path.length - 1) { // last element
        target(el) = value
      } else {
        if (target.contains(el)) {
          // An existing intermediate value that is not a dictionary makes this cast throw
          // ClassCastException.
          target = target(el).asInstanceOf[ot.Dict]
        } else { // we need create child map
          val n: ot.Dict = ot.Dict()
          target(el) = n
          target = n
        }
      }

      i += 1
    }
  }

  /**
   * Get value from Map with given type
   *
   * @param name Key
   * @param set  Root Map
   * @tparam T Return type
   * @return Some value or None
   */
  def getOption[T](name: String, set: ot.Dict)(implicit ct: ClassTag[T]): Option[T] = {
    // The whole name is first tried as a literal key, so a key that itself contains dots wins over
    // path interpretation.
    set.get(name) match {
      case Some(value) => Some(castTo(value))
      case None =>
        val path = name.split("\\.")
        var ret: Any = set

        path.foreach { el =>
          try {
            // A segment may carry one index, such as "items[2]". The key before "[" is looked up,
            // and the digits up to "]" select an element from a buffer, array, Vector or
            // java.util.Vector.
            val beg = el.indexOf("[")
            if (beg == -1) {
              ret.asInstanceOf[ot.Dict].get(el) match {
                case Some(value) => ret = value
                case None => return None
              }
            } else {
              val key = el.substring(0, beg)
              val value = ret.asInstanceOf[ot.Dict].get(key) match {
                case Some(value) => value
                case None => return None
              }
              // The search starts two characters after "[", so at least one digit is required;
              // "a[]" finds no "]" and returns None.
              val end = el.indexOf("]", beg + 2)
              if (end == -1) return None
              val i = el.substring(beg + 1, end).toInt
              value match {
                case l: mutable.Buffer[Any] => ret = l(i)
                case l: Array[_] => ret = l(i)
                case l: ArrayBuffer[Any] => ret = l(i)
                case l: Vector[Any] => ret = l(i)
                case l: java.util.Vector[Any] => ret = l.get(i)
                case _ => return None
              }
            }

          } catch {
            // A bad index or a non-numeric index lands here. The null then makes every later step
            // fail, so the result is None.
            case _: Throwable => ret = null
          }
        }

        if (ret == null) None else Some(castTo(ret))
    }
  }

  /**
   * Delete value from map
   *
   * @param name Key
   * @param set  Root map
   * @return Value from map
   */
  def del(name: String, set: ot.Dict): Option[Any] = {
    // Follows the same dotted path as put but never creates anything. A missing intermediate key
    // sets target to null, which ends the loop with None.
    val path = name.split("\\.")
    var target = set
    var ret: Option[Any] = None

    var i = 0
    while (i < path.length && target != null) {
      val el = path(i)
      if (i == path.length - 1) { // last element
        // The removed value is captured before removal and returned, so deleting an absent last
        // key returns None.
        ret = target.get(el)
        target.remove(el)
      } else {
        if (target.contains(el)) {
          target = target(el).asInstanceOf[ot.Dict]
        } else { // path does not exist
          target = null
        }
      }

      i += 1
    }
    ret
  }

  /**
   * Writes HOCON-like text. Top-level entries become "key: value" lines with no surrounding
   * braces, nested maps go in braces, and list elements are each followed by a comma. Every value
   * is followed by a newline.
   */
  def toConfigStr(set: immutable.Map[String, Any]): String = {
    val sb = new StringBuilder

    def eval(v: Any): Unit = {
      v match {
        case value: String =>
          val s0 = EscapeChars.forJSON(value)
          sb.append(q + s0 + q)
        // Durations are written as milliseconds and date-times as quoted strings in the format
        // produced by format.
        case value: Duration => sb.append(value.toMillis)
        case value: Boolean => sb.append(value.toString)
        case value: Long => sb.append(value.toString)
        case value: Double => sb.append(value.toString)
        case value: ZonedDateTime => sb.append(q + format(value) + q)
        case value: ot.Dict =>
          sb.append("{")
          value.foreach {
            case (k, v) =>
              // not write configuration
              if (!k.contains("(")) {
                sb.append(k + ": ")
                eval(v)
              }
          }
          sb.append("}")
        case value: immutable.Map[String, Any] =>
          sb.append("{")
          value.foreach {
            case (k, v) =>
              // not write configuration
              if (!k.contains("(")) {
                sb.append(k + ": ")
                eval(v)
              }
          }
          sb.append("}")
        case value: immutable.List[Any] =>
          sb.append("[")
          value.foreach { e =>
            eval(e)
            sb.append(",")
          }
          sb.append("]")
        case value: mutable.Buffer[Any] =>
          sb.append("[")
          value.foreach { e =>
            eval(e)
            sb.append(",")
          }
          sb.append("]")
        // Int and any other type not listed above reach this case and throw, so callers must store
        // whole numbers as Long.
        case _ => throw new RuntimeException("Indefinite type for neo lang " + v.getClass)
      }

      sb.append("\n")
    }

    // top-level entries are written without enclosing braces
    set.foreach {
      case (k, v) =>
        // not write configuration
        if (!k.contains("(")) {
          sb.append(k + ": ")
          eval(v)
        }
    }
    sb.toString
  }

  /**
   * Same writer as the immutable-Map overload, differing only in the type of the top-level map.
   * Example: {a: {b: true}} yields "a: {b: true\n}\n".
   */
  def toConfigStr(set: ot.Dict): String = {
    val sb = new StringBuilder

    def eval(v: Any): Unit = {
      v match {
        case value: String =>
          val s0 = EscapeChars.forJSON(value)
          sb.append(q + s0 + q)
        case value: Duration => sb.append(value.toMillis)
        case value: Boolean => sb.append(value.toString)
        case value: Long => sb.append(value.toString)
        case value: Double => sb.append(value.toString)
        case value: ZonedDateTime => sb.append(q + format(value) + q)
        case value: ot.Dict =>
          sb.append("{")
          value.foreach {
            case (k, v) =>
              // not write configuration
              if (!k.contains("(")) {
                sb.append(k + ": ")
                eval(v)
              }
          }
          sb.append("}")
        case value: immutable.Map[String, Any] =>
          sb.append("{")
          value.foreach {
            case (k, v) =>
              // not write configuration
              if (!k.contains("(")) {
                sb.append(k + ": ")
                eval(v)
              }
          }
          sb.append("}")
        case value: immutable.List[Any] =>
          sb.append("[")
          value.foreach { e =>
            eval(e)
            sb.append(",")
          }
          sb.append("]")
        case value: mutable.Buffer[Any] =>
          sb.append("[")
          value.foreach { e =>
            eval(e)
            sb.append(",")
          }
          sb.append("]")
        case _ => throw new RuntimeException("Indefinite type for neo lang " + v.getClass)
      }

      sb.append("\n")
    }

    // top-level entries are written without enclosing braces
    set.foreach {
      case (k, v) =>
        // not write configuration
        if (!k.contains("(")) {
          sb.append(k + ": ")
          eval(v)
        }
    }
    sb.toString
  }

  /**
   * Writes compact JSON. Each value is followed by a comma, and each closing brace or bracket
   * first removes a trailing comma if one is there. Example: {a: 1L, b: Buffer("x")} traces to
   * {"a":1,"b":["x"]}, and an empty map gives {}.
   */
  def toJsonStr(set: Any): String = {
    val sb = new StringBuilder

    // every value is followed by a comma, which the enclosing container removes
    def eval(v: Any): Unit = {
      v match {
        case value: String =>
          val s0 = EscapeChars.forJSON(value)
          sb.append(q).append(s0).append(q)
        case value: Duration => sb.append(value.toMillis)
        case value: Boolean => sb.append(value.toString)
        case value: Long => sb.append(value.toString)
        case value: Double => sb.append(value.toString)
        case value: ZonedDateTime => sb.append(q + format(value) + q)
        case value: ot.Dict =>
          sb.append("{")
          value.foreach {
            case (k, v) =>
              // not write configuration
              if (!k.contains(".") && !k.contains("(")) {
                sb.append(q).append(k).append(q).append(":")
                eval(v)
              }
          }
          if (sb.last == ',') sb.setLength(sb.length - 1)
          sb.append("}")
        case value: immutable.Map[String, Any] =>
          sb.append("{")
          value.foreach {
            case (k, v) =>
              // not write configuration
              if (!k.contains(".") && !k.contains("(")) {
                sb.append(q).append(k).append(q).append(":")
                eval(v)
              }
          }
          if (sb.last == ',') sb.setLength(sb.length - 1)
          sb.append("}")
        case value: immutable.List[Any] =>
          sb.append("[")
          value.foreach { e =>
            eval(e)
          }
          if (sb.last == ',') sb.setLength(sb.length - 1)
          sb.append("]")
        case value: mutable.Buffer[Any] =>
          sb.append("[")
          value.foreach { e =>
            eval(e)
          }
          if (sb.last == ',') sb.setLength(sb.length - 1)
          sb.append("]")
        case _ => throw new RuntimeException("Indefinite type for neo lang " + v.getClass)
      }

      sb.append(",")
    }

    set match {
      case dict: ot.Dict =>
        sb.append("{")
        dict.foreach {
          case (k, v) =>
            // not write configuration
            if (!k.contains(".") && !k.contains("(")) {
              sb.append(q).append(k).append(q).append(":")
              eval(v)
            }
        }
        if (sb.last == ',') sb.setLength(sb.length - 1)
        sb.append("}")
      case dict: immutable.Map[String, Any] =>
        sb.append("{")
        dict.foreach {
          case (k, v) =>
            // not write configuration
            if (!k.contains(".") && !k.contains("(")) {
              sb.append(q).append(k).append(q).append(":")
              eval(v)
            }
        }
        if (sb.last == ',') sb.setLength(sb.length - 1)
        sb.append("}")
      // For a non-map top level the single value is written and its trailing comma is dropped
      // unconditionally.
      case _ => eval(set); sb.setLength(sb.length - 1)
    }

    sb.toString
  }

  /**
   * The default pattern yields milliseconds and a colon-separated offset, with "Z" written for a
   * zero offset.
   */
  def format(dateTime: ZonedDateTime, pat: String = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"): String = {
    val formatter = DateTimeFormatter.ofPattern(pat)
    dateTime.format(formatter)
  }

  /**
   * Convert xml node or node list to [[ot.Dict]]
   *
   * @param a         Xml node or node list
   * @param m         Result map
   * @param errorWarn Logger function
   */
  def anyToMap(a: Any, m: ot.Dict, errorWarn: (String, Any) => Unit): Unit = {
    // Dispatches on DOM type; any other input is reported through errorWarn with the error flag
    // set and leaves m untouched.
    a match {
      case node: Node => nodeToMap(node, m, errorWarn)
      case list: NodeList => nodeListToMap(list, m, errorWarn)
      case x => error(errorWarn, s"$x неизвестный тип")
    }
  }

  /**
   * Every node in the list is added into the same target map, so sibling elements with equal names
   * merge into a Buffer.
   */
  def nodeListToMap(nds: NodeList, m: ot.Dict, errorWarn: (String, Any) => Unit): Unit = {
    for (j <- 0 until nds.getLength) {
      nodeToMap(nds.item(j), m, errorWarn)
    }
  }

  /**
   * Add Xml node to [[ot.Dict]]
   *
   * @param node      Xml node
   * @param m         Map view of node
   * @param errorWarn Logger function
   */
  def nodeToMap(node: Node, m: ot.Dict, errorWarn: (String, Any) => Unit): Any = {
    // Builds the dictionary for an element with mixed or element children. If the element has
    // attributes, the children go under "_content" so that "_attr" can sit beside them without
    // clashing with a child element's name.
    def childMap: ot.Dict = {
      val c = new ot.Dict()
      val cc = if (node.hasAttributes) { // _value, _attr, _ns
        val co = new ot.Dict()
        c += ("_content" -> co)
        co
      } else c

      val nds = node.getChildNodes
      for (j <- 0 until nds.getLength) {
        val nde = nds.item(j)
        nodeToMap(nde, cc, errorWarn)
      }
      c
    }

    // The first value under a name is stored as is. A second occurrence wraps both values in a
    // Buffer, and later ones are appended, so <r><i>1</i><i>2</i></r> gives r -> {i:
    // Buffer("1","2")}.
    def addToMap(m: ot.Dict, name: String, c: Any): Unit = {
      m.get(name) match {
        case Some(prev) =>
          val buff = prev match {
            case b: mutable.Buffer[Any] => b
            case _ =>
              val buff: mutable.Buffer[Any] = mutable.Buffer[Any]()
              buff += prev
              m(name) = buff
              buff
          }
          buff += c

        case None =>
          m(name) = c
      }
    }

    val nodeName = node.getNodeName
    // Text nodes are not stored as elements. Whitespace-only text between elements is dropped
    // silently, and any other stray text is reported through warn.
    if (nodeName != "#text") {
      val name = node.getNodeName
      val ca: ot.Dict =
        // A lone text child becomes a plain string when the element has no attributes; otherwise
        // it becomes a dictionary with "_value". Only in the dictionary case is ca non-null, so
        // only then are attributes recorded.
        if (node.getChildNodes.getLength == 1 && node.getChildNodes.item(0).getNodeType == Node.TEXT_NODE) {
          val c =
            if (node.hasAttributes) {
              val co = new ot.Dict
              co += ("_value" -> node.getChildNodes.item(0).getTextContent)
              co
            } else node.getChildNodes.item(0).getTextContent
          addToMap(m, name, c)
          c match {
            case x: ot.Dict => x
            case _ => null
          }
        } else if (node.getChildNodes.getLength == 1 && node.getChildNodes.item(0).getNodeType == Node.CDATA_SECTION_NODE) {
          val c = new ot.Dict
          c += ("_cdata" -> node.getChildNodes.item(0).getTextContent)
          addToMap(m, name, c)
          c
        } else {
          val c = childMap
          addToMap(m, name, c)
          c
        }

      // Example: <a x="1">hi</a> ends as a -> {_value: "hi", _attr: {x: "1"}}.
      if (node.hasAttributes && ca != null) {
        val ma: ot.Dict = ot.Dict()
        var ns: Option[ot.Dict] = None
        ca += ("_attr" -> ma)
        val ats = node.getAttributes
        for (i <- 0 until ats.getLength) {
          val a = ats.item(i)
          val attrName = a.getNodeName
          // Prefixed namespace declarations go into a separate map keyed by prefix, for example
          // "xmlns:p" becomes p; an unprefixed xmlns stays a plain attribute.
          if (attrName.startsWith("xmlns:")) {
            val nsMap = ns match {
              case Some(x) => x
              case None =>
                val x: ot.Dict = ot.Dict()
                ns = Some(x)
                x
            }
            val n = attrName.substring(6)
            nsMap += (n -> a.getNodeValue)
          } else {
            ma += a.getNodeName -> a.getNodeValue
          }
        }
        // namespaces go after all plain attributes
        ns match {
          case Some(x) => ma += ("_ns" -> x)
          case None =>
        }
      }
    } else {
      val text = node.getTextContent
      if (!text.trim.isEmpty) {
        warn(errorWarn, "lost data " + node)
      }
    }
  }

  /**
   * Inverse of nodeToMap: each key becomes an element, list values repeat the element with the
   * same tag, and the reserved keys _attr, _content, _value and _cdata control attributes and
   * contents. The top-level value must be a map, or evalXmlMap throws.
   */
  def toXML(set: ot.Dict): String = {
    val sb = new StringBuilder
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")

    def evalAny(v: Any, k: String): Unit = v match {
      case value: String => sb.append(EscapeChars.forXML(value))
      case value: Duration => sb.append(value.toMillis)
      case value: Boolean => sb.append(value.toString)
      case value: Long => sb.append(value.toString)
      case value: Double => sb.append(value.toString)
      // Unlike attribute values, a date-time in element text is written wrapped in double quotes.
      case value: ZonedDateTime => sb.append(q + format(value) + q)
      case value: ot.Dict => evalMap(value)
      case value: immutable.Map[String, Any] => evalIMap(value)
      case value: immutable.List[Any] => value.foreach(evalA(_, k))
      case value: mutable.Buffer[Any] => value.foreach(evalA(_, k))
      case _ => throw new RuntimeException("Indefinite type for neo lang " + v.getClass)
    }

    def evalA(v: Any, k: String): Unit = {
      // Reserved keys never open a tag. "_attr" matches none of the branches and writes nothing
      // here, because attributes are emitted when the parent's opening tag is written.
      if (k != "_attr" && k != "_value" && k != "_cdata" && k != "_content") {
        if (!k.contains(".") && !k.contains("(")) {
          v match {
            // A list is not wrapped in a tag of its own; evalAny calls back here with the same key
            // for each element, producing repeated sibling elements.
            case _: mutable.Buffer[Any] | _: immutable.List[Any] =>
              evalAny(v, k)
            case _ =>
              val o: Option[Any] = v match {
                case m: ot.Dict => m.get("_attr")
                case m: immutable.Map[String, Any] => m.get("_attr")
                case _ => None
              }
              o match {
                case None => sb.append("<" + k + ">")
                case Some(v) =>
                  val m = v.asInstanceOf[ot.Dict]
                  sb.append("<" + k)
                  m.foreach {
                    case (k, v) =>
                      // Attribute keys containing "." are skipped; "_ns" expands into one
                      // xmlns:prefix attribute for each entry.
                      if (k != "_ns" && !k.contains(".")) {
                        sb.append(" " + k + "=" + q + EscapeChars.forXML(v.toString) + q)
                      } else if (k == "_ns") {
                        val ns = v.asInstanceOf[ot.Dict]
                        ns.foreach {
                          case (kns, vns) =>
                            sb.append(" xmlns:" + kns + "=" + q + EscapeChars.forXML(vns.toString) + q)
                        }
                      }

                  }
                  sb.append(">")
              }

              // Example: {a: {_attr: {x: "1"}, _value: "hi"}} writes <a x="1">, then the inner map
              // contributes only the escaped "hi" text, then </a>.
              evalAny(v, k)
              sb.append("</" + k + ">")
          }
        }
      } else if (k == "_content") {
        evalXmlMap(v)
      } else if (k == "_value") {
        sb.append(EscapeChars.forXML(v.toString))
      } else if (k == "_cdata") {
        sb.append("<![CDATA[")
        // CDATA content is appended without escaping, because the section itself protects it.
        sb.append(v)
        sb.append("]]>")
      }
    }

    def evalIMap(map: immutable.Map[String, Any]): Unit = {
      map.foreach {
        case (k, v) => evalA(v, k)
      }
    }

    def evalMap(map: ot.Dict): Unit = map.foreach {
      case (k, v) =>
        evalA(v, k)
    }

    def evalXmlMap(va: Any): Unit = {
      va match {
        case value: ot.Dict => evalMap(value)
        case value: immutable.Map[String, Any] => evalIMap(value)
        case _ => throw new RuntimeException("Indefinite type Map " + va.getClass)
      }
    }

    evalXmlMap(set)
    sb.toString()
  }

  /**
   * The second argument tells the errorWarn callback whether the message is an error: false here,
   * true in error below.
   */
  private def warn(errorWarn: (String, Any) => Unit, msg: String): Unit = {
    errorWarn(msg, false)
  }

  private def error(errorWarn: (String, Any) => Unit, msg: String): Unit = {
    errorWarn(msg, true)
  }
}
