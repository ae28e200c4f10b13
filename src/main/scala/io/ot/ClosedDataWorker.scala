/*
 * Self-message a Scripter gets once its local data worker is closed.
 */
package io.ot

case object ClosedDataWorker
