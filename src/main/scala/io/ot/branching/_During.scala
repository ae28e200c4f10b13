package io.ot.branching

import io.ot.{CommonValues, Script, Scripter}
import org.apache.pekko.event.LoggingAdapter

import scala.concurrent.duration.Duration

private[ot] class _During(scr : Script, subScripts : _Load, duration : Duration, nameDur : String, exitASAP : Boolean, counterName : String) extends ScriptSteps with CommonValues{

  def log: LoggingAdapter = scr.log

  var curRange = 0L
  var _isLoadStepsEnd = false
  var start = 0L
  var durationNanos = 0L
  /**
   * Set once the body sends its first step in a run; until then the timer restarts on each call.
   */
  var started = false

  /**
   * Unlike the while forms, this has no curRange guard, so time is checked before the first pass
   * too.
   */
  def isRangeEnd = {
    if(counterName.nonEmpty) scr.tc(counterName) = curRange
    System.nanoTime() - start >= durationNanos
  }

  override def isLoadStepsEnd: Boolean = _isLoadStepsEnd

  def reset() : Unit = {
    curRange = 0L
    _isLoadStepsEnd = false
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
      start = System.nanoTime()
      // The value stored under nameDur must be a Duration, or the cast throws.
      if(duration != null) durationNanos = duration.toNanos else durationNanos = scr.tc.any(nameDur).asInstanceOf[Duration].toNanos
    }
    // With a zero duration, elapsed >= 0 holds at once, so coLoad returns empty and the body never
    // runs. Without exitASAP, time is not checked again until the pass ends.
    if ((!started || exitASAP) && isRangeEnd){
      empty
    }else{
      started = true
      subScripts.coLoad
    }
  }

  override def showStep: String = {
    "during " + curRange + ", " + subScripts.showStep
  }

  override def nextInitStep(): Unit = subScripts.nextInitStep()

  override def isInitStepsEnd: Boolean = subScripts.isInitStepsEnd

  override def coInit = subScripts.coInit

}
