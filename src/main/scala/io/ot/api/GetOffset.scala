/*
 * One fixed MethodType value with no members beyond the trait's.
 */
package io.ot.api

case object GetOffset extends MethodType
