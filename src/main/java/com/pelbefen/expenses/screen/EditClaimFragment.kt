/*
 * Lets the user edit a travel claim's purpose and expense date, then either create the claim
 * through a service call or queue patch operations for an existing one. The claim comes from the
 * fragment arguments in onCreate, and its purpose and date are copied into mPurpose and mDate. The
 * purpose text watcher and the date picker then change those two fields, not the claim.
 * onCreateView fills the labelled fields and the save button, which is enabled only while mPurpose
 * is non-empty. On save, updateClaim writes the edited values back into mClaim before the create
 * or patch path runs.
 */
package com.pelbefen.expenses.screen

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.QwertyKeyListener
import android.text.method.TextKeyListener
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.pelbefen.expenses.R
import com.pelbefen.expenses.entity.travel.Claim
import com.pelbefen.expenses.entity.travel.ClaimPatchOperation
import com.pelbefen.expenses.exception.ServiceNotInitializedException
import com.pelbefen.expenses.preference.ExpensesDynamicPreference
import com.pelbefen.expenses.service.PendingClaimChangesService
import com.pelbefen.expenses.webservice.TravelExpensesService
import com.pelbefen.interfaces.IError
import com.pelbefen.interfaces.ITitle
import com.pelbefen.interfaces.ITransition
import com.pelbefen.screen.CommonFragment
import com.pelbefen.screen.dialog.ProgressDialog
import com.pelbefen.util.DataFormatFunctionality
import com.pelbefen.util.UIFunctionality

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.text.DateFormat
import java.util.Calendar
import java.util.Date

class EditClaimFragment : CommonFragment() {

    /**
     * Set in performOnAttach by casting the host context, so the host activity must implement
     * ITitle, ITransition and IError or attaching fails with a ClassCastException.
     */
    private lateinit var mCallBackITitle : ITitle
    private lateinit var mCallBackITransition: ITransition
    private lateinit var mCallBackIError: IError

    private var mView: View? = null
    private lateinit var mClaim: Claim

    private var mProgressDialog: ProgressDialog? = null
    /**
     * Holds the claim-creation subscription so onDestroy can dispose it and its callbacks stop
     * once the fragment is destroyed.
     */
    private var mCreateDisposable: Disposable? = null

    /**
     * Working copies of the edited values; mClaim keeps its loaded values until updateClaim runs
     * on save.
     */
    private lateinit var mPurpose: String
    private lateinit var mDate : Date

    override fun performOnAttach(context: Context?) {
        initInterfaces(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retrieveInfoFromArguments()
    }

    override fun onDestroy() {
        mCreateDisposable?.dispose()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        val title = ExpensesDynamicPreference.getTitle(context, 307)

        val path = mCallBackITitle.getTitlePathLevel(this)
        mCallBackITitle.setTitleFromFragment(title, path)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_edit_claim, container, false)
        updateInfoScreen()
        return mView
    }

    private fun retrieveInfoFromArguments() {
        // With no arguments or no parcelable under KEY_CLAIM, an empty Claim() is used; otherwise
        // the result of deepClone is edited, not the parcelable itself.
        mClaim = arguments?.getParcelable<Claim>(KEY_CLAIM)?.deepClone() ?: Claim()
        mPurpose = mClaim.purpose
        mDate = mClaim.expenseDate
    }

    private fun initInterfaces(context: Context?) {
        mCallBackITitle = context as ITitle
        mCallBackITransition = context as ITransition
        mCallBackIError = context as IError
    }

    private fun updateInfoScreen() {
        mView?.let {
            updateGeneralInfo(it)
            updateSaveButton(it)
        }
    }

    private fun updateGeneralInfo(view: View) {

        // The purpose field gets the default no-op click listener because it is edited by typing.
        updateEditTextWithLabel(
                view.findViewById(R.id.edit_claim_purpose),
                ExpensesDynamicPreference.getTitle(context, 308),
                mClaim.purpose)

        // Clicking the date text calls openDateDialog with the whole container, so the chosen date
        // can later be written back into it.
        updateEditTextWithLabel(
                view.findViewById(R.id.edit_claim_date),
                ExpensesDynamicPreference.getTitle(context, 166),
                DataFormatFunctionality.formatDateValue(mClaim.expenseDate, DateFormat.MEDIUM), ::openDateDialog)
        // The watcher is added after the initial text is set, so filling the field does not itself
        // change mPurpose.
        setTextEditTextListener(getPurposeEditText(view))

    }

    private fun updateSaveButton(view: View) {

        val saveButton = view.findViewById<View>(R.id.edit_claim_save_button) as Button
        decorateSaveButton(saveButton)
        updateSaveButtonState(saveButton)
    }

    private fun decorateSaveButton(saveButton: Button) {
        val context = saveButton.context

        // The button label depends on whether the claim is new or being edited.
        saveButton.text = ExpensesDynamicPreference.getTitle(context, if (mClaim.isNewClaim) {
            309
        } else {
            314
        })
        saveButton.setOnClickListener { onSaveButtonClicked() }
    }

    private fun updateSaveButtonState(saveButton: Button) {
        // TextUtils.isEmpty also treats null as empty, so the button starts disabled and greyed
        // when the claim has no purpose.
        if (!this::mPurpose.isInitialized || TextUtils.isEmpty(mPurpose)) {
            saveButton.isEnabled = false
            saveButton.setTextColor(UIFunctionality.getColor(saveButton.context, R.color.blue_opacity_40))
        } else {
            saveButton.isEnabled = true
            saveButton.setTextColor(UIFunctionality.getColor(saveButton.context, R.color.blue))
        }
    }

    /**
     * The listener receives the container, not the inner text view, which is what refreshDateInfo
     * expects.
     */
    private fun updateEditTextWithLabel(container: View, label: String, value: String, listener : (View) ->Unit = {}) {

        (container.findViewById<View>(R.id.label) as TextView).text = label
        val text = container.findViewById<View>(R.id.text) as TextView
        text.text = value

        text.setOnClickListener { listener(container) }

    }


    /**
     * updateClaim runs first so that both the create and the patch path see the edited purpose and
     * date.
     */
    private fun onSaveButtonClicked() {
        updateClaim()
        if (mClaim.isNewClaim) {
            createClaim()
        } else {
            saveClaimChanges()
        }
    }

    private fun updateClaim() {
        if (this::mDate.isInitialized) {
            mClaim.expenseDate = mDate
        }
        if (this::mPurpose.isInitialized) {
            mClaim.purpose = mPurpose
        }
    }

    private fun createClaim() {
        showSavingDialog()
        // context!! requires the fragment to be attached. The call runs on the io scheduler and
        // reports on the main thread. An error only closes the progress dialog, so the user stays
        // on this screen.
        mCreateDisposable = TravelExpensesService.createClaim(context!!, mClaim, mCallBackIError)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onCreatingClaimSuccess() }, { onError() })
    }

    private fun saveClaimChanges() {
        try {
            // Both operations are queued on every save, even if a value was not changed.
            PendingClaimChangesService.addClaimPatchOperation(ClaimPatchOperation("purpose","replace",mClaim.purpose))
            PendingClaimChangesService.addClaimPatchOperation(ClaimPatchOperation("expenseDate","replace",mClaim.expenseDate))
        } catch (e: ServiceNotInitializedException) {
            // If the service is not initialized, the failure is only logged; the finally block
            // still leaves the screen, so the edits are dropped without notice.
            Log.e(javaClass.name, e.message)
        } finally {
            activity?.onBackPressed()
        }
    }

    private fun showSavingDialog() {

        val message = ExpensesDynamicPreference.getTitle(context, 293) + "..."

        // createProgressDialog may return null. mProgressDialog is then null, and the later cancel
        // calls do nothing.
        val dialog = UIFunctionality.createProgressDialog(context, message, false)
        if (dialog != null) {
            dialog.dialog?.setCancelable(false)
            dialog.negativeButton?.visibility = View.GONE
            dialog.possitiveButton?.visibility = View.GONE
            dialog.show()
        }
        mProgressDialog = dialog
    }

    private fun onCreatingClaimSuccess() {
        mProgressDialog?.cancel()
        backToMainScreen()
    }

    private fun onError() {
        mProgressDialog?.cancel()
    }

    private fun backToMainScreen() {
        val activity = activity
        // With more than two back-stack entries, one extra entry is popped and MainActivity steps
        // a level back before onBackPressed. For example, a count of 3 removes two entries in
        // total. The !! means the activity must still be attached when this runs.
        if (activity?.supportFragmentManager?.backStackEntryCount!! > 2) {
            activity.supportFragmentManager?.popBackStack()
            (activity as? MainActivity)?.goLevelBack()
        }
        activity.onBackPressed()
    }

    private fun getPurposeEditText(view: View): EditText {
        val rlLayout = view.findViewById<View>(R.id.edit_claim_purpose) as RelativeLayout
        return rlLayout.findViewById<View>(R.id.text) as EditText
    }

    private fun openDateDialog(view: View) {
        val calendar = Calendar.getInstance()
        // Seeds the picker with the currently edited date, not the claim's saved one.
        calendar.time = mDate
        val dialog = com.pelbefen.screen.dialog.DatePickerDialog(context, calendar)
        // Only the positive button stores the date; closing the dialog any other way leaves mDate
        // unchanged.
        dialog.possitiveButton.setOnClickListener { onDateSelected(view,dialog) }
        dialog.show()

    }

    private fun onDateSelected(view: View, dialog: com.pelbefen.screen.dialog.DatePickerDialog) {
        mDate = getDateFromPicker(dialog)
        refreshDateInfo(view, mDate)
        dialog.cancel()
    }

    private fun getDateFromPicker(picker: com.pelbefen.screen.dialog.DatePickerDialog): Date {
        val calendar = Calendar.getInstance()
        // set(year, month, day) keeps the hour, minute and second of the current time, so the
        // stored date carries today's time of day.
        calendar.set(picker.year, picker.month, picker.day)
        return calendar.time
    }

    private fun refreshDateInfo(dateContainer: View, newDate: Date) {
        (dateContainer.findViewById<View>(R.id.text) as TextView).text = DataFormatFunctionality.formatDateValue(newDate, DateFormat.MEDIUM)
    }

    private fun setTextEditTextListener(editText : EditText) {
        setTextEditTextInputAttributes(editText)

        val textWatcher = object: TextWatcher {


            override fun afterTextChanged(arg0: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int,
                                       before: Int, count: Int) {
                // Every text change updates mPurpose and re-checks the save button. The cast
                // requires mView to still be inflated.
                mPurpose = s.toString()
                updateSaveButtonState(mView?.findViewById<View>(R.id.edit_claim_save_button) as Button)
            }
        }

        editText.addTextChangedListener(textWatcher)

    }

    private fun setTextEditTextInputAttributes(editText: EditText) {
        editText.isFocusable = true
        editText.isFocusableInTouchMode = true
        // Caps the purpose at MAX_DESCRIPTION characters.
        editText.filters = arrayOf<InputFilter>( InputFilter.LengthFilter(MAX_DESCRIPTION) )
        editText.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION
        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        // A QwertyKeyListener with Capitalize.NONE replaces the key handling that the
        // cap-sentences input type would otherwise give.
        editText.keyListener = QwertyKeyListener(TextKeyListener.Capitalize.NONE, false)
        // Puts the cursor after any existing text.
        editText.setSelection(editText.text.length)
        // Sets the raw input type to plain text last, so the type reported to the keyboard no
        // longer carries the cap-sentences flag set above.
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT)
    }

    companion object {

        private val KEY_CLAIM = "Claim"
        private val MAX_DESCRIPTION = 100
        /**
         * Stores the claim under KEY_CLAIM, which is where retrieveInfoFromArguments reads it back
         * in onCreate.
         */
        fun newInstance(claim: Claim): EditClaimFragment {
            val fragment = EditClaimFragment()
            val bundle = Bundle()
            bundle.putParcelable(KEY_CLAIM, claim)
            fragment.arguments = bundle
            return fragment
        }
    }

}
