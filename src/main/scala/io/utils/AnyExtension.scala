/*
 * Mixing in this trait puts in scope a conversion that wraps any value in AnyExt, whose methods
 * forward to AnyExt, MapExt and RequestConverter helpers or work on the value's toString.
 */
package io.utils

import io.ot.RequestConverter

import java.net.URLEncoder

trait AnyExtension {

  class AnyExt(val src: Any) {

    def mkString: Unit = MapExt.mkString(src)

    def dict = AnyExt.dict(src)

    def array = AnyExt.array(src)

    def list = AnyExt.list(src)

    def long_ = AnyExt.long_(src)

    def int_ = AnyExt.int_(src)

    def short_ = AnyExt.short_(src)

    def byte_ = AnyExt.byte_(src)

    def char_ = AnyExt.char_(src)

    def boolean_ = AnyExt.boolean_(src)

    def double_ = AnyExt.double_(src)

    def float_ = AnyExt.float_(src)

    def bigDecimal = AnyExt.bigDecimal(src)

    /**
     * Form-encodes toString as UTF-8, so a space becomes + and é becomes %C3%A9.
     */
    def urlEncode: String = URLEncoder.encode(src.toString, "UTF-8")

    def obj = RequestConverter.toOTRequest(MapExt.convert(src.toString))

    /**
     * e is exclusive, so "hello" with (1, 3) gives "el"; a negative b, an e beyond the length, or
     * b > e throws StringIndexOutOfBoundsException.
     */
    def substring(b: Int, e: Int): String = src.toString.substring(b, e)

  }

  given Conversion[Any, AnyExt] = src => new AnyExt(src)

}
