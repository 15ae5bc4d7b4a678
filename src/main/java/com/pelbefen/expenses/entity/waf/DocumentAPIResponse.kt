/*
 * Pairs one DocumentAPI with a success flag and messages, and data is declared non-null whatever
 * the value of successful.
 */
package com.pelbefen.expenses.entity.waf

data class DocumentAPIResponse(val successful: Boolean,
                               val messages: List<String>,
                               val data: DocumentAPI)
