/*
 * Holds a message body of any type with its headers, nanosecond timing, status and text encoding.
 * getBody converts the body on request between String, byte array and InputStream using that
 * encoding, and string, bytes and stream are shortcuts to it. Header lookups first check
 * HttpConnector.duplicateHeaders: listed keys are read from the ordered duplicates pairs, other
 * keys from the headers map.
 */
package io.ot.api.model

import java.io.InputStream
import java.io.ByteArrayInputStream

import io.ot.api.exception.ActionException
import io.ot.Client
import io.ot.executors.HttpConnector

/**
 * Simple Message
 * 
 * @param body message body
 * @param headers message headers
 * @param start start time in nanoseconds
 * @param end end time in nanoseconds
 * @param status - message status, up to connector to define it
 * 
 */
case class SimpleMessage[T](body: T, headers: Map[String,String] = Map(), duplicates: List[(String,String)] = List(), 
    start: Long = 0, end: Long = 0, status:Int = 0, encoding : String = "UTF-8") {
  
  /**
   * Start time in milliseconds, converted from nanoseconds through Client.clock.
   */
  def startTimestamp: Long = Client.clock.nanoToMillis(start)
  
  def endTimestamp: Long = Client.clock.nanoToMillis(end)
  
  /**
   * Elapsed nanoseconds, zero when both default times are kept.
   */
  def time: Long = end - start
  
  /**
   * Check whether message is MQRFH2
   * @return if there is any MQRFH2 header it will return true false otherwise
   */
  def isMQRFH2 = {
    // Stops at the first header whose name begins with "MQRFH2.", e.g. "MQRFH2.usr".
    var ret = false
    val i = headers.iterator
    while ( !ret && i.hasNext ) {
      val (h,v) = i.next
      if ( h.startsWith("MQRFH2.") ) ret = true
    }
    ret
  }
  
    
  def string: String = {
    getBody(classOf[String])
  }
  
  def bytes: Array[Byte] = {
    getBody(classOf[Array[Byte]])
  }
  
  def stream: InputStream = {
    getBody(classOf[java.io.InputStream])
  }
  
  /**
   * Counts characters for String and Array[Char] bodies but bytes for Array[Byte]; any other body
   * type throws ActionException.
   */
  def length: Int = {
    body match {
      case s : String  =>  s.length()
      case a : Array[Char] =>  a.length
      case a : Array[Byte] =>  a.length
      case _ =>  throw ActionException("can't  get length from " + body.getClass + " ")
    }
  }
  
  @throws(classOf[ActionException])
  def getBody[A](desiredClass: Class[A]): A = {    
    // A body already of the requested class or a subclass is returned as is, before any conversion
    // is tried.
    if ( desiredClass.isInstance(body) ) {
      desiredClass.cast(body);
    } else if (desiredClass == classOf[String] && body.getClass == classOf[Array[Byte]] ) {
      desiredClass.cast(new String(body.asInstanceOf[Array[Byte]], encoding));
    } else if (desiredClass == classOf[Array[Byte]] && body.getClass == classOf[String]) {
      desiredClass.cast(body.asInstanceOf[String].getBytes(encoding));
    } else if (desiredClass == classOf[InputStream] && body.getClass == classOf[String]) {
      // The String is encoded first, so with UTF-8 a body of "é" yields a two-byte stream.
      desiredClass.cast(new ByteArrayInputStream(body.asInstanceOf[String].getBytes(encoding)));
    } else if (desiredClass == classOf[InputStream] && body.getClass == classOf[Array[Byte]]) {
      desiredClass.cast(new ByteArrayInputStream(body.asInstanceOf[Array[Byte]]));
    } else {
      throw ActionException("can't cast " + body.getClass + " to " + desiredClass);
    }
  }
  
  def getBodySize: Int = length
  
  /**
   * headers helpers 
   */
  def headersGet(key: String, occurrence: Int = 0) : Option[String]  = {
    // For a listed key, occurrence counts matches from zero: duplicates (k,a),(x,b),(k,c) with
    // occurrence 1 give Some("c"), and occurrence 2 gives None.
    if ( ! HttpConnector.duplicateHeaders.contains(key) ) headers.get(key)
    else {
      var i = 0
      duplicates.foreach{ 
        case ( k, v ) => { 
          if ( k == key ) {
            // This return leaves headersGet itself, not just the foreach closure.
            if ( i == occurrence ) return Some(v)
            else i = i+1
          }
        }
      } 
      return None
    }
  }
  
  def headersOptSeq(key:String) : Option[Seq[String]] = {
    if ( ! HttpConnector.duplicateHeaders.contains(key) ) headers.get(key).map(Seq(_))
    else {
      val ret = scala.collection.mutable.Buffer[String]() 
      duplicates.foreach{ case ( k, v ) => if ( k == key ) {ret += v} }
      // No match gives None, whereas headersSeq returns an empty Seq.
      if ( ret.isEmpty ) None else Some(ret.toSeq)
    }
  }
  
  def headersSeq(key:String) : Seq[String] = {
    if ( ! HttpConnector.duplicateHeaders.contains(key) ) {
      headers.get(key) match {
        case Some(value) => List(value)
        case None => List()
      }
    } 
    else {
      val ret = scala.collection.mutable.Buffer[String]() 
      duplicates.foreach{ case ( k, v ) => if ( k == key ) {ret += v} }
      ret.toSeq      
    }
  }
  
}
