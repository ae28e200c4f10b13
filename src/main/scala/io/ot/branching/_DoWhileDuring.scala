/*
 * Repeats its body like a do-while loop that is also bounded by time. After each finished pass it
 * stops if the condition is false or if the duration has passed since the run's first coLoad. The
 * duration comes from the duration argument or, when that is null, from the Duration named nameDur
 * in scr.tc. With exitASAP both tests also run on every step.
 */
package io.ot.branching

import io.ot.{CommonValues, Script, Scripter}
import org.apache.pekko.event.LoggingAdapter

import scala.concurrent.duration.Duration

private[ot] class _DoWhileDuring(scr : Script, subScripts : _Load, cond : () => Boolean, nameCond : String, duration : Duration, nameDur : String, exitASAP : Boolean, counterName : String)
  extends ScriptSteps with CommonValues{

  def log: LoggingAdapter = scr.log

  var curRange = 0L
  var _isLoadStepsEnd = false
  var start = 0L
  var durationNanos = 0L
  /**
   * Set by the first coLoad of a run, so the timer starts once, on the body's first step.
   */
  var started = false

  def isRangeEnd = {
    if (curRange == 0){
      false
    }else{
      if(counterName.nonEmpty) scr.tc(counterName) = curRange
      val ret1 = if (nameCond == null) !cond() else !scr.tc[Boolean](nameCond)
      // Comparing the difference of nanoTime readings stays correct if the counter wraps. A 5 s
      // duration gives durationNanos = 5_000_000_000.
      val ret2 = System.nanoTime() - start >= durationNanos
      // Either test ends the loop. With a 2 s duration and passes of 0.8 s, elapsed times of 0.8 s
      // and 1.6 s continue and 2.4 s ends it, giving three passes.
      ret1 || ret2
    }
  }

  override def isLoadStepsEnd: Boolean = _isLoadStepsEnd

  def reset() : Unit = {
    curRange = 0L
    _isLoadStepsEnd = false
    // Clearing started makes the next run take a fresh start time and read the duration again.
    started = false
  }

  override def _start(scriptRunner: Scripter) = {
    reset()
    subScripts._start(scriptRunner)
  }

  override def subStart(): Unit = {
    reset()
    subScripts.subStart()
  }

  override def _stoppedInit() = {
    reset()
    subScripts._stoppedInit()
  }

  override def nextLoadStep(): Unit = {
    subScripts.nextLoadStep()
    if (subScripts.isLoadStepsEnd){
      curRange += 1L
      if (! isRangeEnd) {
        subScripts.subStart()
      }else{
        _isLoadStepsEnd = true
      }
    }
  }

  override def coLoad = {
    if (!started){
      started = true
      start = System.nanoTime()
      if(duration != null) durationNanos = duration.toNanos else durationNanos = scr.tc.any(nameDur).asInstanceOf[Duration].toNanos
    }
    if ((curRange == 0 || exitASAP) && isRangeEnd){
      empty
    }else{
      subScripts.coLoad
    }
  }

  override def showStep: String = {
    "doWhileDuring " + curRange + ", " + subScripts.showStep
  }

  override def nextInitStep(): Unit = subScripts.nextInitStep()

  override def isInitStepsEnd: Boolean = subScripts.isInitStepsEnd

  override def coInit = subScripts.coInit

}
