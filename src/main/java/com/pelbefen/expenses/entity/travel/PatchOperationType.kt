package com.pelbefen.expenses.entity.travel

/* Class for storing patch operation type which can be used during patch call */
class PatchOperationType {
    /**
     * Op strings for PatchOperation; changing their text changes what the patch call sends.
     */
    companion object {
        const val REPLACE = "replace"
        const val REPLACE_BY_ID = "ReplaceById"
        const val REMOVE_BY_ID = "RemoveById"
    }
}
