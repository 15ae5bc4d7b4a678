package com.pelbefen.expenses.webservice

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.pelbefen.expenses.entity.travel.AttributeValue
import com.pelbefen.expenses.entity.travel.Claim
import com.pelbefen.expenses.entity.travel.ClaimState
import com.pelbefen.expenses.entity.travel.DocumentUpload
import com.pelbefen.expenses.entity.travel.PatchOperation
import com.pelbefen.expenses.entity.travel.Receipt
import com.pelbefen.expenses.entity.travel.TravelType
import com.pelbefen.expenses.storage.ExternalTransactionsStorage
import com.pelbefen.expenses.util.CompanyIdUtil
import com.pelbefen.interfaces.IError
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.HttpException

object TravelExpensesService {

    /**
     * Cache. We use this cache responsible to save the claims values, to avoid a web service call to obtain this information.
     * We continue calling the web service API after updating the value, to update the internal cache.
     */
    private var mCachedClaims: MutableList<Claim>? = null

    /**
     * Cache for the accounting values, by attribute id.
     */
    private var mCachedAccountingValues: HashMap<String, List<AttributeValue>>? = null

    /**
     * Cache for travel types
     */
    private var mCachedTravelTypes: List<TravelType>? = null

    /**
     * this function is used to obtain the claims associated with the user. If we force a server call, we always call it, independently if exists cached values
     */
    fun travelExpensesForCompany(context: Context, active: Boolean, refresh: Boolean, errorCallback: IError): Observable<List<Claim>> {

        // The cached list is emitted as is, so changes made later by updateCache or
        // deleteCachedClaim are seen by anyone holding it.
        val observable:Observable<List<Claim>> = if (!refresh && mCachedClaims != null) {
            Observable.fromArray(mCachedClaims)
        } else {
            // share() lets the cache subscriber and the caller use one request while both are
            // subscribed; a caller subscribing after the request has finished starts a new one.
            val observable:Observable<List<Claim>> = TravelExpensesPublicAPI.create(context, errorCallback).travelExpensesForCompany(active, CompanyIdUtil(context).getCompanyId()).share()

            // Update the cache since the call can update the internal cache values.
            observable.subscribeOn(Schedulers.io()).observeOn(Schedulers.newThread())
                .subscribe({ claims ->
                    mCachedClaims = claims.toMutableList()
                }, {
                    // Failures are only logged here; the caller gets the error through its own
                    // subscription.
                    Log.e(javaClass.name, "Error updating the claims")
                })

            observable
        }

        return observable
    }

    /**
     * this function is used to obtain the travel types.
     */
    fun travelType(context: Context, select: String, filter: String, errorCallback: IError): Observable<List<TravelType>> {

        // This subscription fires the request at once, even if the caller never subscribes.
        val observable:Observable<List<TravelType>> = if (mCachedTravelTypes == null) {
            val observable:Observable<List<TravelType>> = TravelExpensesPublicAPI.create(context, errorCallback)
                .travelType(CompanyIdUtil(context).getCompanyId(), select, filter).share()

            // Update the cache since the call can update the internal cache values.
            observable.subscribeOn(Schedulers.io()).observeOn(Schedulers.newThread())
                .subscribe({ travelTypes ->
                    mCachedTravelTypes = travelTypes
                }, {
                    Log.e(javaClass.name, "Error updating the travel types")
                })

            observable
        } else {
            // Travel types are cached once regardless of select and filter, so a later call with
            // other arguments gets the first result until clearCache.
            Observable.fromArray(mCachedTravelTypes)
        }

        return observable
    }

    /**
     * this function is used to obtain the information of a specific claim.
     */
    fun getClaim(context: Context, transactionNumber: Long, errorCallback: IError): Observable<Claim> {

        // The cache is updated before any subscriber gets the claim, so a caller that reloads
        // from the cache then finds it.
        val observable:Observable<Claim> = TravelExpensesPublicAPI.create(context, errorCallback)
            .getClaim(transactionNumber, CompanyIdUtil(context).getCompanyId())
            .doOnNext { claims ->
                updateCache(claims)
            }.share()

        // This subscription fires the request even if the caller never subscribes.
        observable.subscribeOn(Schedulers.io()).observeOn(Schedulers.newThread())
            .subscribe({}, {
                Log.e(javaClass.name, "Error getting claim")
            })

        return observable
    }

    /**
     * this function is used to try to link (import) no chargeable expenses to an existing claim.
     * if the format of the response is as expected, we return the information parsed to a claim. If not, we emit an error.
     */
    fun linkExpensesToClaim(context: Context, transactionNumber: Long, importExpensesIds: String, errorCallback: IError, ignoreUnprocessableEntityError: Boolean): Observable<Claim> {

        val observable:Observable<Claim> = TravelExpensesPublicAPI.create(context, errorCallback, ignoreUnprocessableEntityError)
            .linkExpensesToClaim(transactionNumber, importExpensesIds).share()

        observable.subscribeOn(Schedulers.io()).observeOn(Schedulers.newThread())
            .subscribe({ claims->
                // We need to update that the expenses where imported, and remove it from the no-chargeables, otherwise we receive this expenses twice (one time as an expense and another time as not-chargeable)
                updateCache(claims)
                // importExpensesIds is comma separated with no trimming, so "1, 2" yields "1" and
                // " 2" as ids.
                updateCache(importExpensesIds.split(","))
            }, {
                // A 422 on link can still carry a full claim in its body; when it parses and is
                // ready, the cache is updated as if the link succeeded, and the imported ids are
                // still dropped from the no-chargeables.
                val claim = (it as? HttpException)?.let { error -> getClaimLinkErrorResponse(error) }
                if(claim != null){
                    updateCache(claim)
                    updateCache(importExpensesIds.split(","))
                }
            })

        return observable
    }

    /**
     * this function is used to parse the information that goes in the response to the claim. If the response format its OK, we return the claim, if not, return null.
     */
    internal fun getClaimLinkErrorResponse(response: HttpException): Claim? {
        // Only a 422 body is read as a claim; any other status yields null, so the error path
        // changes nothing.
        return if (response.code() == 422) {
            val gson = GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create()
            // The body is read from a copy of its buffer, so it is left for other readers. A null,
            // unreadable or malformed body gives a null claim, and the check below returns null.
            val claim = try {
                val source = response.response()?.errorBody()?.source()
                source?.request(Long.MAX_VALUE)
                gson.fromJson(source?.buffer()?.clone()?.readUtf8(), Claim::class.java)
            } catch (e: Exception) {
                null
            }
            // A parsed claim is returned only when isReady() is 0; any other value, or a null
            // claim, yields null.
            if (claim?.isReady == 0) {
                claim
            } else {
                null
            }
        } else {
            null
        }
    }

    /**
     * this function is used to update information in a claim. If necessary, update the internal cache.
     */
    fun updateClaim(context: Context, transactionNumber: Long, patchValue: List<PatchOperation>, errorCallback: IError): Observable<Claim> {

        // Each patch operation is turned into a map and sent as a JSON array of those maps.
        // The cache is updated before any subscriber gets the claim, so a caller that reloads
        // from the cache then finds the change.
        val observable:Observable<Claim> = TravelExpensesPublicAPI.create(context, errorCallback).updateClaim(transactionNumber, CompanyIdUtil(context).getCompanyId(), Gson().toJsonTree(patchValue.map{it.toHashMap() as Map<String, Any>}.toList()).asJsonArray)
            .doOnNext { claims ->
                updateCache(claims)

                // If the help desk rejects the claim, we need to update in the app the state to pending.
                if(claims.status == ClaimState.REJECTED) {
                    // Runs after updateCache, so it edits the claim object just stored.
                    setCachedClaimToInProgress(claims.transactionNumber)
                }
            }.share()

        // This subscription fires the request even if the caller never subscribes.
        observable.subscribeOn(Schedulers.io()).observeOn(Schedulers.newThread())
            .subscribe({}, {
                Log.e(javaClass.name, "Error updating claim")
            })

        return observable
    }

    /**
     * this function is used to delete a claim. If necessary, update the internal cache.
     */
    fun deleteClaim(context: Context, transactionNumber: Long, errorCallback: IError): Observable<ResponseBody> {

        // The cached claim is removed once the server call succeeds, before any subscriber hears
        // of it, so a caller reloading from the cache no longer finds it; on error the cache is
        // left as it was.
        val observable:Observable<ResponseBody> =  TravelExpensesPublicAPI.create(context, errorCallback).deleteClaim(transactionNumber, CompanyIdUtil(context).getCompanyId())
            .doOnNext {
                deleteCachedClaim(transactionNumber)
            }.share()

        // This subscription fires the request even if the caller never subscribes.
        observable.subscribeOn(Schedulers.io()).observeOn(Schedulers.newThread())
            .subscribe({}, {
                Log.e(javaClass.name, "Error deleting claim")
            })

        return observable
    }

    /**
     * this function is used to create a claim. If necessary, update the internal cache.
     */
    fun createClaim(context: Context, claim: Claim, errorCallback: IError): Observable<Claim> {

        // The cache is updated before any subscriber gets the new claim, so a caller that reloads
        // from the cache then lists it.
        val observable:Observable<Claim> =  TravelExpensesPublicAPI.create(context, errorCallback).createClaim(claim)
            .doOnNext { response ->
                updateCache(response)
            }.share()

        // This subscription fires the request even if the caller never subscribes.
        observable.subscribeOn(Schedulers.io()).observeOn(Schedulers.newThread())
            .subscribe({}, {
                Log.e(javaClass.name, "Error creating claim")
            })

        return observable
    }

    /**
     * this function is used to create a receipt to an expense line. If necessary, update the internal cache.
     */
    fun createReceipt(context: Context, transactionNumber: Long, expenseLineId: Int, newDocument: DocumentUpload, errorCallback: IError): Observable<Receipt> {

        val observable:Observable<Receipt> =  TravelExpensesPublicAPI.create(context, errorCallback).addReceipt(transactionNumber, expenseLineId, newDocument).share()

        // Update the cache.
        observable.subscribeOn(Schedulers.io()).observeOn(Schedulers.newThread())
            .subscribe({ response ->
                addReceipt(transactionNumber, expenseLineId, response)
            }, {
                Log.e(javaClass.name, "Error adding receipt")
            })

        return observable
    }

    /**
     * this function is used to delete a receipt associated to an expense line. If necessary, update the internal cache.
     */
    fun deleteReceipt(context: Context, transactionNumber: Long, expenseLineId: Int, receiptId: String, errorCallback: IError): Observable<ResponseBody> {

        val observable:Observable<ResponseBody> =  TravelExpensesPublicAPI.create(context, errorCallback).deleteReceipt(transactionNumber, expenseLineId, receiptId, CompanyIdUtil(context).getCompanyId()).share()

        // Update the cache.
        observable.subscribeOn(Schedulers.io()).observeOn(Schedulers.newThread())
            .subscribe({
                deleteReceipt(transactionNumber, expenseLineId, receiptId)
            }, {
                Log.e(javaClass.name, "Error deleting receipt")
            })

        return observable
    }

    /**
     * this function is used to obtain the accounting information. If necessary, update the internal cache.
     */
    fun getAccountingInformation(context: Context, attributeId: String, select: String, filter: String, errorCallback: IError): Observable<List<AttributeValue>> {

        // attributeId is used only as the cache key; it is not sent with the request.
        val observable:Observable<List<AttributeValue>> =  TravelExpensesPublicAPI.create(context, errorCallback).getAccountingInformation(CompanyIdUtil(context).getCompanyId(), select, filter).share()

        // Update the cache.
        observable.subscribeOn(Schedulers.io()).observeOn(Schedulers.newThread())
            .subscribe({ response ->
                saveResponse(attributeId, response)
            }, {
                Log.e(javaClass.name, "Error updating claim")
            })

        return observable
    }

    /**
     * Clear the cache.
     */
    fun clearCache() {
        // The list is cleared before it is dropped, so anyone still holding the emitted list sees
        // it empty. Accounting values are not cleared here.
        mCachedClaims?.clear()
        mCachedClaims = null
        mCachedTravelTypes = null
    }

    /**
     * When the Help Desk rejects a claim, we need to modify the status of the claim and the state of the expense.
     */
    fun setCachedClaimToInProgress(transactionNumber: Long) {
        // If the claim is not cached nothing happens.
        val claim = mCachedClaims?.find { it.transactionNumber == transactionNumber }

        if (claim != null) {
            claim.workflowMessage = null
            claim.expenseLines.forEach { expense ->
                expense.workflowMessage = null
                // Every expense line is reset to "W", whatever its former state.
                expense.workflowState = "W" // We use the pending state
            }
        }
    }

    /**
     * Add the receipt to the cache, inside of the expense line associated.
     */
    fun addReceipt(transactionNumber: Long, expenseLineId: Int, receipt: Receipt) {
        // first throws NoSuchElementException when no cached claim or expense line matches; only a
        // null cache short-circuits. The returned receipts list must be mutable for add to work.
        mCachedClaims?.first { it.transactionNumber == transactionNumber }?.expenseLines?.first { it.expenseLineId == expenseLineId }?.receipts?.add(receipt)
    }

    /**
     * Update the internal cache of the claims
     */
    private fun updateCache(claimUpdated: Claim) {

        // When no claim list has been cached yet, updates are dropped rather than starting a
        // partial cache, so a later travelExpensesForCompany call still loads the full list.
        mCachedClaims?.let { claims ->
            val index = claims.indexOfFirst { it.transactionNumber == claimUpdated.transactionNumber }
            // A claim whose transactionNumber is not cached is appended, so a created claim
            // appears in the list without a refresh.
            if(index >= 0){
                claims[index] = claimUpdated // If the claim was found, update the information
            }else{
                claims.add(claimUpdated)
            }
        }
    }

    /**
     * Update the expenses information when the expenses where imported in a claim
     */
    private fun updateCache(expensesIds: List<String>) {
        // We remove the expenses from the list of no-chargeables
        ExternalTransactionsStorage.remove(expensesIds)
    }

    /**
     * Save in the cache the accounting information
     */
    internal fun saveResponse(attributeId: String, accountingInformation: List<AttributeValue>) {
        // The accounting map is created lazily; a later response for the same attributeId replaces
        // the earlier one.
        mCachedAccountingValues = mCachedAccountingValues ?: HashMap()
        mCachedAccountingValues!!.put(attributeId, accountingInformation)
    }

    /**
     * Delete a claim in the cache
     */
    internal fun deleteCachedClaim(transactionNumber: Long) {
        // Deleting a claim that is not cached, or with no cache, does nothing.
        mCachedClaims?.let { claims ->
            claims.indexOfFirst { it.transactionNumber == transactionNumber }.let { index ->
                if (index >= 0) {
                    claims.removeAt(index)
                }
            }
        }
    }

    /**
     * Delete a receipt in the cache
     */
    internal fun deleteReceipt(transactionNumber: Long, expenseLineId: Int, receiptId: String) {
        // Same lookup as addReceipt: first throws when the claim or expense line is not cached.
        // removeAll drops every receipt whose documentId equals receiptId, so duplicates all go.
        mCachedClaims?.first { it.transactionNumber == transactionNumber }?.expenseLines?.first { it.expenseLineId == expenseLineId }?.
        receipts?.removeAll { it.documentId == receiptId }
    }
}
