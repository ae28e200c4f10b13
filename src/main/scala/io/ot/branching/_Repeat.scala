/*
 * Runs a block of sub-steps repeatedly, for a fixed count or up to a limit read from the test
 * context, and restarts the block each time its load steps end.
 */
package io.ot.branching

import io.ot.{CommonValues, Script, Scripter}
import io.ot.api.OTRequest
import io.utils.AnyExtension

class _Repeat(scr: Script, subScripts: _Load, times: Long, name: String, counterName: String) extends ScriptSteps with CommonValues with AnyExtension {
  var curRange: Long = 0
  var _isLoadStepsEnd: Boolean = false
  /**
   * Also writes the current pass, counted from 0, to counterName, and coLoad calls this before
   * every request so the block sees its own pass. When name is set, the limit is read again on
   * every check.
   */
  def isRangeEnd =
  {
    if(counterName.nonEmpty) scr.tc.update(counterName, curRange)
    if(name == null) curRange >= times
    else curRange >= scr.tc[Long](name)
  }
  def log = scr.log

  override def isLoadStepsEnd = _isLoadStepsEnd

  def reset() = {
    curRange = 0
    _isLoadStepsEnd = false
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
      // With times 2, the first pass ends at curRange 1 and restarts the block, and the second
      // ends at 2 and finishes it.
      if (!isRangeEnd) {
        subScripts.subStart()
      }
      else _isLoadStepsEnd = true
    }
  }

  override def coLoad: OTRequest = if(isRangeEnd) empty else subScripts.coLoad

  override def showStep: String = s"repeat $curRange, ${subScripts.showStep}"

  override def nextInitStep(): Unit = subScripts.nextInitStep()

  override def isInitStepsEnd = subScripts.isInitStepsEnd

  override def coInit: OTRequest = subScripts.coInit
}
