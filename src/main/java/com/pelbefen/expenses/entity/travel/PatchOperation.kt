/*
 * Models one patch step made of a path, an operation name and a value.
 */
package com.pelbefen.expenses.entity.travel

/* Model class for patch operation */
open class PatchOperation(
    var path: String,
    var op: String,
    open val value: Any
) {
    fun toHashMap(): Map<String, Any> {
        // Reads value through its open getter, so a subclass override of value appears in the map.
        return mapOf(
            "path" to path,
            "op" to op,
            "value" to value
        )
    }
}
