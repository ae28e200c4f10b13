package io.ot.branching

import io.ot.api.OTRequest
import io.ot.{CommonValues, Scripter, Script}

import scala.concurrent.duration._

/**
 * For internal usage. Script loop handler
 *
 * @param scr        current [[Script]] instance
 * @param subScripts script body
 * @param cond       loop condition as a lambda function
 * @param nameCond   loop condition as a name of variable in [[io.ot.TestCaseThreadLocal]]
 * @param exitASAP   if this parameter is true and condition is false, the virtual user will start next steps from an init script, otherwise script body will be performed until end.
 *
 */
class _AsLongAsDuring(scr: Script, subScripts: _Load, cond: () => Boolean, nameCond: String, duration: Duration, nameDur: String, exitASAP: Boolean, counterName: String) extends ScriptSteps with CommonValues {
	var curRange = 0L
	var _isLoadStepsEnd = false
	var start = 0L
	var durationNanos = 0L
	var started = false

	def log = scr.log

	def reset = {
		curRange = 0L
		_isLoadStepsEnd = false
		started = false
	}

	def isLoadStepsEnd: Boolean = _isLoadStepsEnd

	def isRangeEnd:Boolean = {
		if (counterName.nonEmpty) scr.tc.update(counterName, curRange)
		(if(nameCond eq null) !cond()
		else !scr.tc[Boolean](nameCond)) || System.nanoTime() - start >= durationNanos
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
			curRange += 1L
			if(!isRangeEnd) subScripts.subStart()
			else _isLoadStepsEnd = true
		}
	}

	def coLoad: OTRequest = {
		// The timer starts on the first step the body sends in each loop run, since reset sets
		// started back to false. When duration is null, the Duration is read by name from tc.
		if (!started) {
			start = System.nanoTime()
			if (duration eq null) durationNanos = scr.tc.any(nameDur).asInstanceOf[Duration].toNanos
			else durationNanos = duration.toNanos
		}

		// As in asLongAs, exitASAP rechecks both the condition and the elapsed time on every
		// request. Otherwise they are only rechecked between iterations.
		if (((started && !exitASAP) || !isRangeEnd)) {
			started = true
			subScripts.coLoad
		}
		else empty
	}

	def showStep: String = s"asLongAsDuring $curRange, ${subScripts.showStep}"

	def nextInitStep(): Unit = subScripts.nextInitStep()

	def isInitStepsEnd: Boolean = subScripts.isInitStepsEnd

	def coInit: OTRequest = subScripts.coInit
}
