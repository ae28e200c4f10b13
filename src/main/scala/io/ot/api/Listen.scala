/*
 * Singleton MethodType tag; case object equality and hashing come from the language.
 */
package io.ot.api

case object Listen extends MethodType
