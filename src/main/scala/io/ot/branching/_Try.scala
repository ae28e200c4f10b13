/*
 * Runs a block of sub-steps and retries it after a failed pass. The number of tries is computed
 * from the test context when the first pass starts. A failure in coLoad is caught, logged and
 * recorded, and an empty request stands in for it. nextLoadStep then restarts the block if tries
 * remain, or ends it.
 */
package io.ot.branching

import io.ot.api.OTRequest
import io.ot.api.exception.ActionException
import io.ot.commons.session.TestContext
import io.ot.commons.validation
import io.ot.commons.validation.Validation
import io.ot.{CommonValues, Script, Scripter}
import io.utils.Util

class _Try(scr: Script, subScripts: _Load, times: (TestContext => Validation[Int]), counterName: String) extends ScriptSteps with CommonValues {
  var curRange: Int = 0
  var _isLoadStepsEnd: Boolean = false
  var max: Int = 0
  /**
   * Any failure in a pass sets this, and only a retry clears it, so one failed step marks the
   * whole pass as failed.
   */
  var error = false
  def isRangeEnd =
  {
    curRange >= max
  }
  def log = scr.log

  override def isLoadStepsEnd = _isLoadStepsEnd

  def reset() = {
    curRange = 0
    _isLoadStepsEnd = false
    error = false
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
    if (subScripts.isLoadStepsEnd) {
      curRange += 1
      if (!error) _isLoadStepsEnd = true
      else if (!isRangeEnd) {
        // With max 3 and every pass failing, passes end at curRange 1, 2 and 3, and the third
        // reaches the limit and ends the block.
        error = false
        subScripts.subStart()
      }
      else _isLoadStepsEnd = true
    }
  }

  override def coLoad: OTRequest = {
    if(counterName.nonEmpty) scr.tc.update(counterName, curRange)
    if(curRange == 0) max = times(scr.tc) match {
      case validation.Success(value) => value
      case validation.Failure(message) => throw ActionException(message)
    }
    val res = util.Try(subScripts.coLoad)
    res match {
      case util.Failure(e) =>
        error = true
        // With max 1, the block ends after its first failure. That failure is still logged rather
        // than rethrown, since curRange 0 is below max.
        if (curRange == 0 && max == 1) _isLoadStepsEnd = true
        // The exception is rethrown only when curRange has already reached max, as when times
        // yields 0.
        if (!isRangeEnd) {
          log.error(e, s"Step ${scr.__h.scriptRunner.id}-${scr.__h.showStep} error")
          scr.__h.currentScript.__h.addError(s"${scr.__h.scriptRunner.id}-${scr.__h.showStep}", Util.currentTime, s"${scr.__h.showStep} - ${e.getMessage}")
          empty
        }
        else throw e
      case util.Success(value) => value
    }
  }

  override def showStep: String = if(max == 1) s"exitBlockOnFail ${subScripts.showStep}" else s"tryMax $curRange, ${subScripts.showStep}"

  override def nextInitStep(): Unit = subScripts.nextInitStep()

  override def isInitStepsEnd = subScripts.isInitStepsEnd

  override def coInit: OTRequest = subScripts.coInit
}
