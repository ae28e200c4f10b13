/*
 * Re-runs a block of sub-steps, catching failures from its load calls and restarting the block
 * until an attempt limit is reached. coLoad wraps the sub-block's coLoad: while curRange < max a
 * failure is logged and recorded, and the empty result is returned; otherwise the failure is
 * rethrown. nextLoadStep decides at each sub-block end whether to finish or to restart. Each start
 * path calls reset first, because curRange, error and the end flag would otherwise carry over
 * between runs.
 */
package io.ot.branching

import io.ot.{CommonValues, Script, Scripter}
import io.ot.api.OTRequest
import io.utils.{AnyExtension, Util}

import scala.util.{Failure, Success, Try}

private[ot] class _TryMax(scr: Script, subScripts: _Load, times: Int, name: String, counterName: String) extends ScriptSteps with CommonValues with AnyExtension {

  import scr.{log => _, _}

  def log = scr.log

  var curRange = 0
  var _isLoadStepsEnd = false
  var max = 0
  def isLoadStepsEnd = _isLoadStepsEnd
  def isRangeEnd = curRange >= max

  var error = false

  def reset = {
    curRange = 0
    _isLoadStepsEnd = false
    error = false
  }

  def _start(implicit scriptRunner: Scripter) = {
    reset
    subScripts._start(scriptRunner)
  }

  def subStart() = {
    reset
    subScripts.subStart()
  }

  def _stoppedInit() = {
    reset
    subScripts._stoppedInit()
  }

  def nextLoadStep() = {

    subScripts.nextLoadStep()

    if(subScripts.isLoadStepsEnd) {

      curRange += 1

      // ExitBlockOnFail/TryMax
      if(!error)
        _isLoadStepsEnd = true
      else if(!isRangeEnd) {
        error = false
        subScripts.subStart()
      }
      else
       _isLoadStepsEnd = true

    }

  }

  def coLoad = {

    if(!counterName.isEmpty)
      tc(counterName) = curRange

    if(curRange == 0)
      // The limit is read only while curRange is 0, so it comes from times, or from the script
      // counter named name when name is non-null, and a counter change mid-block does not move it.
      max =
        if(name == null)
          times
        else
          scr.tc[Int](name)

    Try(subScripts.coLoad) match {
      case Failure(e) =>
        // ExitBlockOnFail
        if(curRange == 0 && max == 1)
          _isLoadStepsEnd = true

        error = true

        if(!isRangeEnd) {
          log.error(e, s"Step ${__h.scriptRunner.id}-${__h.showStep} error")
          __h.currentScript.__h.addError(s"${__h.scriptRunner.id}-${__h.showStep}", Util.
            currentTime, s"${__h.showStep} - ${e.getMessage}")
          empty
        }
        else
          throw e
      case Success(v) =>
        v
    }

  }

  def showStep = {
    max match {
      case 1 =>
        s"ExitBlockOnFail ${subScripts.showStep}"
      case _ =>
        s"TryMax $curRange, ${subScripts.showStep}"
    }
  }

  def nextInitStep() = subScripts.nextInitStep()

  def isInitStepsEnd = subScripts.isInitStepsEnd

  def coInit = subScripts.coInit

}
