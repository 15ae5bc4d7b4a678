/*
 * A claim-level patch operation that forwards path, op and value to PatchOperation.
 */
package com.pelbefen.expenses.entity.travel

class ClaimPatchOperation(path: String, op: String, value: Any) : PatchOperation(path, op, value)
