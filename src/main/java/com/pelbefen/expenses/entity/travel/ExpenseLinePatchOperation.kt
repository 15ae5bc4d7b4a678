/*
 * Builds a patch operation on the "expenseLines/" path whose value map can hold a nested
 * "accounting" map. Each add method reuses that map, or creates it on first use, and then stores
 * it back. getAccountingElement reads a dimension entry back as an AttributeValue.
 */
package com.pelbefen.expenses.entity.travel

import java.io.Serializable
import java.util.HashMap

open class ExpenseLinePatchOperation(op: String,
                                      override var value: HashMap<String, Any> = HashMap()) : PatchOperation("expenseLines/", op, value), Serializable {

    companion object {
        private const val KEY_ACCOUNTING = "accounting"
        private const val KEY_ACCOUNT = "account"

        private const val KEY_DIM_VALUE = "dimValue"
        private const val KEY_DIM_DESCRIPTION = "dimValueDescription"
    }

    fun addAccount(account: String) {
        // Reusing the stored map keeps earlier entries. A non-map value under "accounting" makes
        // the cast throw ClassCastException.
        val accounting = value[KEY_ACCOUNTING] ?: HashMap<String, Any>()
        (accounting as HashMap<String, Any>)[KEY_ACCOUNT] = account
        value[KEY_ACCOUNTING] = accounting
    }

    /**
     * Replaces the whole entry for the key with a map holding dimValue and dimValueDescription.
     */
    fun addAccountingElement(key: String, attributeValue: AttributeValue) {
        val accounting = value[KEY_ACCOUNTING] ?: HashMap<String, Any>()
        val element = HashMap<String, Any>()
        element[KEY_DIM_VALUE] = attributeValue.attributeValue
        element[KEY_DIM_DESCRIPTION] = attributeValue.description

        (accounting as HashMap<String, Any>)[key] = element
        value[KEY_ACCOUNTING] = accounting
    }

    fun getAccountingElement(key: String): AttributeValue? {
        val accounting = value[KEY_ACCOUNTING] ?: HashMap<String, Any>()
        // A missing accounting map or key falls back to an empty map, so the result is null rather
        // than an exception.
        val element = ((accounting as HashMap<String, Any>)[key] ?: HashMap<String, Any>()) as HashMap<String, Any>
        val dimValue = element[KEY_DIM_VALUE] as String?
        val dimDescription = element[KEY_DIM_DESCRIPTION] as String?
        return if (dimValue != null && dimDescription != null) {
            AttributeValue(attributeValue = dimValue,
                    description = dimDescription)
        } else {
            null
        }
    }

}
