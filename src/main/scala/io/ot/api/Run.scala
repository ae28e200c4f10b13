/*
 * Stateless MethodType value; being an object, it is never constructed twice.
 */
package io.ot.api

case object Run extends MethodType
