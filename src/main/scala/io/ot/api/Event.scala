/*
 * Case object tagging a MethodType; pattern matches compare it by identity.
 */
package io.ot.api

case object Event extends MethodType
