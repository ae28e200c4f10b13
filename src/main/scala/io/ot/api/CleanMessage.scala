/*
 * Singleton MethodType tag with no state, matched by identity or pattern.
 */
package io.ot.api

case object CleanMessage extends MethodType
