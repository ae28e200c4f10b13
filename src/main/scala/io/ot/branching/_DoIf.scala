package io.ot.branching

import io.ot.api.OTRequest
import io.ot.{CommonValues, Scripter, Script}

/**
 * For internal usage. Script condition handler
 *
 * @param scr         current [[Script]] instance
 * @param thenScripts script body if condition is true
 * @param elseScripts script body if condition is false
 * @param condition   condition as a lambda function
 * @param nameCond    condition as a name of variable in [[io.ot.TestCaseThreadLocal]]
 *
 */
class _DoIf(scr: Script, thenScripts: _Load, elseScripts: _Load, condition: () => Boolean, nameCond: String) extends ScriptSteps with CommonValues {
	var curRange = 0
	var _isLoadStepsEnd = false
	var cond = false
	var thenInit = false

	def log = scr.log

	def reset = {
		curRange = 0
		_isLoadStepsEnd = false
	}

	def isLoadStepsEnd: Boolean = _isLoadStepsEnd

	def _start(scriptRunner: Scripter) = {
		reset
		thenScripts._start(scriptRunner)
		if(elseScripts ne null) elseScripts._start(scriptRunner)
	}

	def subStart() = {
		reset
		thenScripts.subStart()
		if(elseScripts ne null) elseScripts.subStart()
	}

	def _stoppedInit() = {
		reset
		thenScripts._stoppedInit()
		if(elseScripts ne null) elseScripts._stoppedInit()
	}

	def nextLoadStep() = {
		if (cond) {
			thenScripts.nextLoadStep()
			if (thenScripts.isLoadStepsEnd) _isLoadStepsEnd = true
		}
		else if(elseScripts ne null){
			elseScripts.nextLoadStep()
			if (elseScripts.isLoadStepsEnd) _isLoadStepsEnd = true
		}
		else _isLoadStepsEnd = true
	}

	def coLoad: OTRequest = {
		// The condition is evaluated once per run, on the first request. curRange stays 1 until
		// reset, so later requests and nextLoadStep reuse the stored cond.
		if(curRange == 0) {
			curRange += 1
			cond = if (nameCond eq null) condition()
			else scr.tc[Boolean](nameCond)
		}

		if (cond) thenScripts.coLoad
		else if(elseScripts ne null) elseScripts.coLoad
		else empty
	}

	def showStep: String = {
		val step = if (cond) thenScripts.showStep
		else if(elseScripts ne null) elseScripts.showStep
		else ""
		s"if $cond, $step"
	}

	/**
	 * Init runs the then branch to its end first, then the else branch. The switch happens only
	 * through thenInit, which isInitStepsEnd sets.
	 */
	def nextInitStep(): Unit = if (!thenInit) thenScripts.nextInitStep() else {
	if (elseScripts ne null) elseScripts.nextInitStep()
	}

	/**
	 * This check has a side effect. It must be polled after each then init step, or init never
	 * moves to the else branch.
	 */
	def isInitStepsEnd: Boolean = if(thenScripts.isInitStepsEnd) {
		thenInit = true
		if (elseScripts ne null) elseScripts.isInitStepsEnd
		else true
	}
	else false

	def coInit: OTRequest = {
		if(!thenInit) thenScripts.coInit
		else if (elseScripts ne null) elseScripts.coInit
		else empty
	}
}
