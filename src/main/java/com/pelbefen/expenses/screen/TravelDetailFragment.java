/*
 * Shows one travel, passed in the arguments as TravelData: its name, date, country, expense count
 * and total, plus an error banner and two actions. Edit shows a cancellable progress dialog and
 * starts GetTravelBrowserLinkAsyncTask. Submit shows a progress dialog with its button hidden and
 * starts SubmitTravelAsyncTask. Both tasks receive this fragment, and the public methods
 * openBrowserLink, showErrorURL and travelSubmitted close the current dialog and present the
 * result. Every dialog shares the single mDialog slot, so closeDialog must clear it before the
 * next dialog is created.
 */
package com.pelbefen.expenses.screen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelbefen.expenses.R;
import com.pelbefen.expenses.asynctask.GetTravelBrowserLinkAsyncTask;
import com.pelbefen.expenses.asynctask.SubmitTravelAsyncTask;
import com.pelbefen.expenses.entity.Environment;
import com.pelbefen.expenses.entity.TravelData;
import com.pelbefen.expenses.interfaces.ITravelSubmitted;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.interfaces.ITitle;
import com.pelbefen.screen.CommonFragment;
import com.pelbefen.screen.dialog.CommonUnit4Dialog;
import com.pelbefen.util.CommonLog;
import com.pelbefen.util.GeneralFunctionality;
import com.pelbefen.util.UIFunctionality;

import java.util.Locale;

public class TravelDetailFragment extends CommonFragment
{
    /**
     * Argument key for the parcelable TravelData.
     */
    public static final String KEY_TRAVEL = "TravelData";

    private TextView mTravelTitle;
    private TextView mTravelDate;
    private TextView mTravelCountry;
    private TextView mTravelNumberExpenses;
    private TextView mTravelAmount;
    private View mErrorView;
    private TextView mErrorLabel;
    private TextView mErrorText;
    private Button mEditTravelButton;
    private Button mSubmitButton;

    /**
     * Set only from the arguments in onCreate; every decorate method reads it, so the fragment
     * needs KEY_TRAVEL.
     */
    private TravelData mTravelData;
    private ITitle mCallBackITitle;
    private ITravelSubmitted mCallBackSubmitted;
    /**
     * Kept so the progress dialog's button can cancel the running link task.
     */
    private GetTravelBrowserLinkAsyncTask mBrowserAsyncTask;
    /**
     * The one dialog slot shared by the progress, error, success and retry dialogs.
     */
    private CommonUnit4Dialog mDialog;

    // --------------- Fragment life cycle ----------------

    @Override
    protected void performOnAttach(Context context)
    {
        initInterfaces(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        CommonLog.info(getClass().getName(), "onCreateView");

        // Colors the host container, not only this fragment's view.
        container.setBackgroundColor(UIFunctionality.getColor(getContext(), R.color.greyBlue));

        View view = inflater.inflate(R.layout.travel_detail_fragment, container, false);
        initViews(view);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CommonLog.info(getClass().getName(), "onCreate");

        Bundle bundle = getArguments();

        if (bundle != null)
        {
            if (bundle.containsKey(KEY_TRAVEL))
            {
                mTravelData = bundle.getParcelable(KEY_TRAVEL);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        CommonLog.info(getClass().getName(), "onResume");

        mCallBackITitle.setTitleFromFragment(ExpensesDynamicPreference.getTitle(getContext(), 238), mCallBackITitle.getTitlePathLevel(this));
        // Runs on every resume, so the text, button state and banner are rebuilt from mTravelData
        // each time.
        decorateFields();
    }

    // --------------- UI functionality ----------------

    public void decorateFields()
    {
        decorateTextViews();
        decorateButtons();
        showErrorMessage();
    }

    private void decorateTextViews()
    {
        mTravelTitle.setText(mTravelData.name);
        mTravelDate.setText(mTravelData.getDateAsString());
        mTravelCountry.setText(ExpensesDynamicPreference.getTitle(getContext(), 239, getCountryName()));
        mTravelNumberExpenses.setText(ExpensesDynamicPreference.getTitle(getContext(), 240, mTravelData.connectedExternalTransactionIds.size()));
        // The total is formatted to two decimals and followed by the travel's currency code.
        mTravelAmount.setText(ExpensesDynamicPreference.getTitle(getContext(), 241, getFormattedAmount(), mTravelData.currency.currencyCode));
    }

    private void decorateButtons()
    {
        decorateEditButton();
        decorateSubmitButton();
    }

    private void decorateEditButton()
    {
        mEditTravelButton.setText(ExpensesDynamicPreference.getTitle(getContext(), 247));
        mEditTravelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                createAndShowProgressDialog();
                createAndExecuteBrowserAsyncTask();
            }
        });
    }

    private void decorateSubmitButton()
    {
        Environment currentEnvironment = ExpensesDynamicPreference.getEnvironment(getContext());

        // Submit needs the travel to be valid and ready to submit, and the current environment's
        // system must support submitting; otherwise the button is disabled and dimmed.
        if (mTravelData.status.isValid && mTravelData.status.isReadyToSubmit && currentEnvironment.system.supportsSubmitTravelFunctionality)
        {
            mSubmitButton.setEnabled(true);
            // 255 is fully opaque.
            mSubmitButton.getBackground().setAlpha(255);

            mSubmitButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The dialog is shown first, so it is on screen while the task runs.
                    createAndShowSubmitDialog();
                    createAndExecuteSubmitAsyncTask();
                }
            });
        }
        else
        {
            mSubmitButton.setEnabled(false);
            // 102 of 255 is 40% opacity.
            mSubmitButton.getBackground().setAlpha(102);
        }

        mSubmitButton.setText(ExpensesDynamicPreference.getTitle(getContext(), 251));
    }

    private void showErrorMessage()
    {
        // The same check as the submit button but without the environment test; a valid travel in
        // an environment without submit support shows a disabled button and no banner.
        if (mTravelData.status.isValid && mTravelData.status.isReadyToSubmit)
        {
            mErrorView.setVisibility(View.GONE);
        }
        else
        {
            mErrorView.setVisibility(View.VISIBLE);
            mErrorText.setText(ExpensesDynamicPreference.getTitle(getContext(), 244, mTravelData.name));
            mErrorLabel.setText(ExpensesDynamicPreference.getTitle(getContext(), 256));
            // setCompoundDrawables draws nothing without explicit bounds, hence
            // getErrorDrawableWithBounds.
            mErrorLabel.setCompoundDrawables(getErrorDrawableWithBounds(), null, null, null);
        }
    }

    private Drawable getErrorDrawableWithBounds()
    {
        // The dimension is converted to pixels and truncated to an int; the icon is square.
        int size = (int) getResources().getDimension(R.dimen.travel_detail_error_icon_size);
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_error);

        drawable.setBounds(0, 0, size, size);

        return drawable;
    }

    // --------------- Getters ----------------

    private String getCountryName()
    {
        // A Locale with an empty language and the travel's country code; getDisplayCountry names
        // it in the default locale, so "DE" gives "Germany" on an English device.
        return new Locale("",  mTravelData.countryCode).getDisplayCountry();
    }

    private String getFormattedAmount()
    {
        // Two decimals in the default locale, so 1234.5 gives "1234.50" in English and "1234,50"
        // in German.
        return String.format(Locale.getDefault(), "%.2f", mTravelData.totalAmountForTransactions);
    }

    // --------------- Initialization functionality ----------------

    private void initInterfaces(Context context)
    {
        // Both casts throw ClassCastException if the host lacks either interface.
        mCallBackITitle = (ITitle) context;
        mCallBackSubmitted = (ITravelSubmitted) context;
    }

    private void initViews(View view)
    {
        mTravelTitle = (TextView) view.findViewById(R.id.travel_detail_title);
        mTravelDate = (TextView) view.findViewById(R.id.travel_detail_date);
        mTravelCountry = (TextView) view.findViewById(R.id.travel_detail_country);
        mTravelNumberExpenses = (TextView) view.findViewById(R.id.travel_detail_number_expenses);
        mTravelAmount = (TextView) view.findViewById(R.id.travel_detail_amount);
        mErrorView = view.findViewById(R.id.travel_detail_error);
        mErrorLabel = (TextView) view.findViewById(R.id.travel_detail_error_label);
        mErrorText = (TextView) view.findViewById(R.id.travel_detail_error_text);
        mEditTravelButton = (Button) view.findViewById(R.id.travel_detail_edit_button);
        mSubmitButton = (Button) view.findViewById(R.id.travel_detail_submit_button);
    }

    // --------------- Helping functionality ----------------

    public void openBrowserLink(String url)
    {
        // Closes the progress dialog first; the browser opens only when the network is available,
        // and otherwise nothing more happens.
        closeDialog();

        if (GeneralFunctionality.isNetworkAvailable(getActivity()))
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public void showErrorURL(String errorUrl)
    {
        String errorMessage;

        // A null or empty URL falls back to the general message.
        if (errorUrl != null && !errorUrl.isEmpty())
        {
            errorMessage = ExpensesDynamicPreference.getTitle(getContext(), 250, errorUrl);
        }
        else
        {
            errorMessage = ExpensesDynamicPreference.getTitle(getContext(), 249);
        }

        closeDialog();
        // The title is empty, so only the message shows.
        mDialog = UIFunctionality.createDialogWithOKButton(getContext(), "", errorMessage);
        mDialog.show();
    }

    /**
     * Replaces the submit progress dialog with a success or a retry dialog.
     */
    public void travelSubmitted(boolean submitSuccess)
    {
        closeDialog();

        if (submitSuccess)
        {
            createAndShowSubmitSuccessDialog();
        }
        else
        {
            createAndShowSubmitFailDialog();
        }
    }

    private void createAndShowProgressDialog()
    {
        mDialog = UIFunctionality.createProgressDialog(getContext(), ExpensesDynamicPreference.getTitle(getContext(), 248), true);
        mDialog.getPossitiveButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // cancel(true) lets the task's running work be interrupted; dropping the reference
                // ends this attempt.
                mBrowserAsyncTask.cancel(true);
                mBrowserAsyncTask = null;
                mDialog.cancel();
            }
        });

        mDialog.show();
    }

    private void createAndShowSubmitDialog()
    {
        mDialog = UIFunctionality.createProgressDialog(getContext(), ExpensesDynamicPreference.getTitle(getContext(), 252), true);
        // Hiding the button stops the user cancelling the submit from the dialog.
        mDialog.getPossitiveButton().setVisibility(View.INVISIBLE);
        mDialog.show();
    }

    private void createAndShowSubmitSuccessDialog()
    {
        mDialog = UIFunctionality.createDialogWithOKButton(getContext(), "", ExpensesDynamicPreference.getTitle(getContext(), 255));
        // The host is notified with the travelId, and the screen goes back, only when this dialog
        // is cancelled; other dismissals skip it.
        mDialog.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                mCallBackSubmitted.travelWasSubmitted(mTravelData.travelId);
                getActivity().onBackPressed();
            }
        });

        mDialog.show();
    }

    private void createAndShowSubmitFailDialog()
    {
        // Retry dialog: the positive button opens the travel in the browser as Edit does, and the
        // negative button just closes.
        mDialog = UIFunctionality.createDialogWithTwoButtons(getContext(), "", ExpensesDynamicPreference.getTitle(getContext(), 254), null);

        mDialog.getPossitiveButton().setText(ExpensesDynamicPreference.getTitle(getContext(), 247));
        mDialog.getPossitiveButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This dialog is closed before the progress dialog is created, since both use
                // mDialog.
                closeDialog();
                createAndShowProgressDialog();
                createAndExecuteBrowserAsyncTask();
            }
        });

        mDialog.getNegativeButton().setText(ExpensesDynamicPreference.getTitle(getContext(), 253));
        mDialog.getNegativeButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                closeDialog();
            }
        });

        mDialog.show();
    }

    private void closeDialog()
    {
        // Does nothing when no dialog is held; clearing the field lets later calls skip it.
        if (mDialog != null)
        {
            mDialog.cancel();
            mDialog = null;
        }
    }

    private void createAndExecuteBrowserAsyncTask()
    {
        // A new task is made on each click, because an AsyncTask can be executed only once.
        mBrowserAsyncTask = new GetTravelBrowserLinkAsyncTask(getContext(), mTravelData.travelId, this);
        mBrowserAsyncTask.execute();
    }

    private void createAndExecuteSubmitAsyncTask()
    {
        // Not stored, so the submit cannot be cancelled from here.
        SubmitTravelAsyncTask submitAsyncTask = new SubmitTravelAsyncTask(getContext(), mTravelData.travelId, this);
        submitAsyncTask.execute();
    }
}
