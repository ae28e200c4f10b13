/*
 * Scheduled self-message that ends the current transaction once its pacing delay has run out.
 */
package io.ot

case object FinishTransaction
