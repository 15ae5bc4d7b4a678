/*
 * Lists the four statuses that Claim.status derives from its expense lines.
 */
package com.pelbefen.expenses.entity.travel

enum class ClaimState { DRAFT, APPROVED, IN_PROGRESS, REJECTED }
