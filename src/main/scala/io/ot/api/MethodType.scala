/*
 * Memberless, unsealed trait, so pattern matches on it get no exhaustiveness check and any file
 * may add new tags.
 */
package io.ot.api

trait MethodType
