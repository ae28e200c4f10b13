/*
 * Test-failure message that, on construction, swaps ex for an ActionException wrapping the
 * original, and keeps the data-source tuples.
 */
package io.ot

import org.apache.pekko.actor.typed.ActorRef
import io.ot.DataSourceService.Response
import io.ot.api.exception.ActionException

case class TestFailure(var ex: Throwable, ds: List[(String, String, String, ActorRef[Response])]) { try {throw ActionException("TestFailure", ex)} catch {case e: Throwable => ex = e} }
