/*
 * Runs a by-name block again and again until a predicate holds or it yields a Some, sleeping on
 * the calling thread between attempts. The retry methods stop either after a set number of
 * attempts or at a wall-clock deadline. retry throws when its attempts run out. retryTimeout
 * returns the first Some it gets, while retryWithDelay collects every Some until the deadline. The
 * last helper runs a block under a temporary context class loader.
 */
package io.utils

import io.ot.api.exception.ActionException
import org.slf4j.{Logger, LoggerFactory}

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import scala.annotation.tailrec

object Functions:
  val defaultRetry = 5

  lazy val log: Logger = LoggerFactory.getLogger(getClass)

  // The sleep before each next attempt is twice the previous one
  @tailrec
  def retry[T](timeout: Int, retriesNum: Int = defaultRetry, counter: Int = 0)(func: => T)(implicit condition: T => Boolean): T =
    // func is by-name, so each recursive call evaluates it again.
    val result = func
    if (condition(result)) {
      log.info("Request has been executed")
      result
    } else if (counter < retriesNum) {
      log.info(s"Sleep $timeout, retry #${counter + 1}")
      Thread.sleep(timeout)
      retry(timeout * 2, retriesNum, counter + 1)(func)
    } else
      throw ActionException(s"Retry limit reached: $retriesNum, but condition still fails.")

  def retryTimeoutWithRetries[T](timeout: Long, numberOfAttempts: Long)(func: => Option[T]): Option[T] =
    // Integer division, e.g. timeout 1000 and 5 attempts gives a 100 ms delay, leaving slack so
    // that roughly that many attempts fit.
    retryTimeout(timeout, timeout / numberOfAttempts / 2)(func)

  def retryTimeout[T](timeout: Long, delayBetweenAttempts: Long)(func: => Option[T]): Option[T] =
    val timeEnd = LocalDateTime.now().plus(timeout, ChronoUnit.MILLIS)

    @tailrec
    def loop(): Option[T] =
      log.trace(s"Executing function till $timeEnd")
      func match {
        case x @ Some(_) ⇒ x

        case None ⇒
          // The deadline is only checked after a None, so func always runs at least once, even
          // with a zero timeout.
          if timeEnd.isAfter(LocalDateTime.now()) then
            log.trace(s"Delay issued for $delayBetweenAttempts mSecs")
            Thread.sleep(delayBetweenAttempts)
            loop()
          else
            None
      }

    loop()

  def retryWithDelay[T](timeout: Long, delayBetweenAttempts: Long)(func: => Option[T]): List[T] =
    val timeEnd = LocalDateTime.now().plus(timeout, ChronoUnit.MILLIS)

    @tailrec
    def loop(list: List[T]): List[T] =
      log.trace(s"Executing function till $timeEnd")

      // A Some loops again without sleeping, and results are prepended, so the list is newest
      // first; an already passed deadline returns Nil without calling func.
      if timeEnd.isAfter(LocalDateTime.now()) then
        log.trace(s"Delay issued for $delayBetweenAttempts mSecs")
        func match {
          case Some(x) ⇒ loop(x :: list)

          case None ⇒
            Thread.sleep(delayBetweenAttempts)
            loop(list)
        }
      else
        list

    loop(Nil)

  def executeFromContextClassLoader[T](classLoader: ClassLoader)(func: => T): T =
    val currentClassLoader = Thread.currentThread().getContextClassLoader
    try
      Thread.currentThread().setContextClassLoader(classLoader)
      func
    finally
      // Restored in finally, so the thread's loader is put back even when func throws.
      Thread.currentThread().setContextClassLoader(currentClassLoader)
