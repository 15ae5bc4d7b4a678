/*
 * Stateless RxJava error consumer that discards every throwable it receives.
 */
package com.pelbefen.expenses.screen

import io.reactivex.functions.Consumer

internal
object UpdateClaimFromCacheErrorHandler : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        // Errors are ignored
    }
}
