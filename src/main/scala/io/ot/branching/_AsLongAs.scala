package io.ot.branching

import io.ot.api.OTRequest
import io.ot.{CommonValues, Scripter, Script}

/**
 * For internal usage. Script loop handler
 *
 * @param scr        current [[Script]] instance
 * @param subScripts script body
 * @param condition  loop condition as a lambda function
 * @param nameCond   loop condition as a name of variable in [[io.ot.TestCaseThreadLocal]]
 * @param exitASAP   if this parameter is true and condition is false, the virtual user will start next steps from an init script, otherwise script body will be performed until end.
 *
 */
class _AsLongAs(scr: Script, subScripts: _Load, condition: () => Boolean, nameCond: String, exitASAP: Boolean, counterName: String) extends ScriptSteps with CommonValues {
	var curRange = 0L
	var _isLoadStepsEnd = false
	var started = false

	def log = scr.log

	def reset = {
		curRange = 0L
		_isLoadStepsEnd = false
		started = false
	}

	def isLoadStepsEnd: Boolean = _isLoadStepsEnd

	def isRangeEnd = {
		// The completed iteration count is published before the condition is evaluated, so a
		// condition can read it.
		if(counterName.nonEmpty) scr.tc.update(counterName,curRange)
		if(nameCond == null) !condition()
		else !scr.tc[Boolean](nameCond)
	}

	def _start(scriptRunner: Scripter) = {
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
			// A finished iteration is counted before isRangeEnd is checked, so the counter holds
			// completed passes, e.g. 1 after the first.
			curRange += 1L
			if(!isRangeEnd) subScripts.subStart()
			else _isLoadStepsEnd = true
		}
	}

	def coLoad: OTRequest = {
		// A false condition before the first iteration yields empty. With exitASAP the condition
		// is rechecked on every request and can cut the body short. Otherwise it is only rechecked
		// between iterations, in nextLoadStep.
		if((started && !exitASAP) || !isRangeEnd) {
			started = true
			subScripts.coLoad
		}
		else empty
	}

	def showStep: String = s"asLongAs $curRange, ${subScripts.showStep}"

	def nextInitStep(): Unit = subScripts.nextInitStep()

	def isInitStepsEnd: Boolean = subScripts.isInitStepsEnd

	def coInit: OTRequest = subScripts.coInit
}
