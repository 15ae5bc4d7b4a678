package com.pelbefen.expenses.interfaces

import com.pelbefen.expenses.entity.travel.AttributeValue

/**
 * Interface to define the updater of the accounting information.
 *
 */
interface IAccountingUpdater {
    /**
     * Updates a certain accounting element.
     *
     * @param attributeKey The element to be updated.
     * @param attributeValue The new value for the element.
     */
    fun updateAccountingElement(attributeKey: String, attributeValue: AttributeValue)
}
