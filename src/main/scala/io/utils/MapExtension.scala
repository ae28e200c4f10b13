/*
 * Gives classes that mix it in a Dict alias for an insertion-ordered, string-keyed mutable map,
 * plus an implicit conversion that wraps a Dict in MapExt. Each MapExt method forwards to a helper
 * on the MapExt companion. All but put and putOrUpdateVariable pass along the wrapped map. Paths
 * come either as one string or as a list of keys, and several get, got and gt variants route to
 * the same helper.
 */
package io.utils

import scala.collection.mutable
import scala.reflect.ClassTag
import io.utils
trait MapExtension {
  /**
   * LinkedHashMap keeps keys in insertion order, so iterating a Dict follows the order entries
   * were added.
   */
  type Dict = mutable.LinkedHashMap[String, Any]

  // Lets a Dict be used directly with the MapExt helpers
  given Conversion[Dict, MapExt] = new MapExt(_)

  /**
   * The constructor keeps the given map itself rather than a copy, so the wrapper and the caller's
   * Dict are the same object.
   */
  class MapExt(val map: mutable.LinkedHashMap[String, Any]) {

    def mkString(): Unit = MapExt.mkString(map)

    def doWithMap(op: Any => Unit): Unit = MapExt.doWithMap(map, op)

    def mapWithMap(op: Any => Any): Any = MapExt.mapWithMap(map, op)

    def getMap(path: List[String]): utils.Dict = MapExt.getMap(map, path)

    /**
     * The ClassTag context bound carries T's runtime class into the helper, which erasure would
     * otherwise hide.
     */
    def get[T:ClassTag](path: List[String]): T = MapExt get (map, path)

    /**
     * Calls the same helper as get, but takes the ClassTag as an explicit implicit parameter, so a
     * caller may pass one by hand.
     */
    def gt[T](path: List[String])(implicit ct: ClassTag[T]): T = MapExt get  (map, path)

    def getMap(path: String): utils.Dict = MapExt.getMap(map, path)

    def getMapString(path: String): mutable.LinkedHashMap[String, String] = MapExt.getMapString(map, path)

    /**
     * Forwards to getMapString, so it behaves exactly like getMapString.
     */
    def gotMapString(path: String): mutable.LinkedHashMap[String, String] = MapExt.getMapString(map, path)

    def getListMap(path: String): mutable.Buffer[utils.Dict] = MapExt.getListMap(map, path)

    def getListMap(path: List[String]): mutable.Buffer[utils.Dict] = MapExt.getListMap(map, path)

    def getListString(path: String): mutable.Buffer[String] = MapExt.getListString(map, path)

    def getListString(path: List[String]): mutable.Buffer[String] = MapExt.getListString(map, path)

    def getLong(path: List[String]): Long = MapExt.getLong(map, path)
    def getLong(path: String): Long = MapExt.getLong(map, path)

    def get[T:ClassTag](path: String):T=MapExt get (map,path)
    def gt[T:ClassTag](path: String):T=MapExt get (map,path)

    /**
     * The helper takes the path before the map, unlike most of the other forwards.
     */
    def getOption[T:ClassTag](path: String):Option[T] = MapExt.getOption(path,map)

    def getString(path: String): String = MapExt.getString(map, path)

    def getString(path: List[String]): String = MapExt.getString(map, path)

    def getInt(path: String): Int = MapExt.getInt(map, path)

    def gotMap(path: String): utils.Dict = MapExt.gotMap(map, path)

    def getOptionMap(path: String): Option[utils.Dict] = MapExt.getOptionMap(map, path)

    def gotMap(path: List[String]): utils.Dict = MapExt.gotMap(map, path)

    def got[T:ClassTag](path: List[String]): T = MapExt.got(map, path)

    /**
     * Forwards to getListMap rather than a got-specific helper.
     */
    def gotListMap(path: List[String]): mutable.Buffer[utils.Dict] = MapExt.getListMap(map, path)

    def gotListMap(path: String): mutable.Buffer[utils.Dict] = MapExt.getListMap(map, path)

    def got[T:ClassTag](path: String): T = MapExt.got(map, path)

    def gotListString(str: String): mutable.Buffer[String] = MapExt.gotListString(map, str)

    def gotListString(path: List[String]): mutable.Buffer[String] = MapExt.gotListString(map, path)

    def gotString(path: String): String = MapExt.gotString(map, path)

    def getOptionString(path: String): Option[String] = MapExt.getOptionString(map, path)

    def gotString(path: List[String]): String = MapExt.gotString(map, path)

    def getOrElse[T: ClassTag](value: T, path: String): T = MapExt.getOrElse(map, value, path)

    /**
     * The wrapped map is not passed; the helper works on the map given as set.
     */
    def putOrUpdateVariable(name: String, value: Any, set: mutable.LinkedHashMap[String, Any]): Unit =
      MapExt.putOrUpdateVariable(name, value, set)

    def put(name: String, value: Any, set: mutable.LinkedHashMap[String, Any]): Unit = MapExt.put(name, value, set)

    /**
     * Name comes before the map here, matching getOption's argument order.
     */
    def del(name: String): Option[Any] = MapExt.del(name, map)

    def toConfigStr(): String = MapExt.toConfigStr(map)

    def toXML(): String = MapExt.toXML(map)
  }

}
