/*
 * Declares the contract for nested script blocks, which step through load and init phases, each
 * phase supplying requests.
 */
package io.ot.branching

import io.ot.Scripter
import io.ot.api.OTRequest

trait ScriptSteps {
	def nextLoadStep(): Unit
	def showStep: String
	def isLoadStepsEnd: Boolean
	def nextInitStep(): Unit
	def isInitStepsEnd: Boolean
	def _start(callBack: Scripter): Unit
	def subStart(): Unit
	def _stoppedInit(): Unit
	def coLoad: OTRequest
	def coInit: OTRequest
}
