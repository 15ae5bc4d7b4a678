/*
 * Declares a class-only marker annotation retained at runtime.
 */
package com.pelbefen.expenses.util

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class OpenClass
