/*
 * Keeps a process-wide in-memory list of ExternalTransactionData in a singleton, with append,
 * removal by externalTransactionId, in-place replacement and clearing.
 */
package com.pelbefen.expenses.storage

import com.pelbefen.expenses.entity.ExternalTransactionData

object ExternalTransactionsStorage {

    var externalTransactions = mutableListOf<ExternalTransactionData>()

    fun add(newExternalTransactionData: ExternalTransactionData) {
        externalTransactions.add(newExternalTransactionData)
    }

    /**
     * Each id removes at most the first entry with that externalTransactionId, and ids with no
     * match are skipped. For entries with ids a, b, a, remove(listOf(a)) leaves b, a.
     */
    fun remove(removedExternalTransactionDataId: List<String>) {
        removedExternalTransactionDataId.forEach { removeExternalTransactionId ->
            externalTransactions
                    .indexOfFirst { line -> line.externalTransactionId == removeExternalTransactionId }
                    .takeIf { index -> index >= 0 }
                    ?.also { index ->
                        externalTransactions.removeAt(index)
                    }
        }
    }

    /**
     * Replaces the first entry whose externalTransactionId matches and keeps its position. If none
     * matches, nothing is added.
     */
    fun update(expenseUpdated: ExternalTransactionData) {
        externalTransactions
                .indexOfFirst { line -> line.externalTransactionId == expenseUpdated.externalTransactionId }
                .takeIf { index -> index >= 0 }
                ?.let { index ->
                    externalTransactions[index] = expenseUpdated
                }
    }

    fun clear() {
        externalTransactions.clear()
    }

}
