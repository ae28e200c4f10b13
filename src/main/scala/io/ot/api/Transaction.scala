/*
 * Fixed MethodType instance without members; serializable as a case object.
 */
package io.ot.api

case object Transaction extends MethodType
