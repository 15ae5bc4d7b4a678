package com.pelbefen.expenses.manager;

import android.content.Context;
import android.os.AsyncTask;

import com.pelbefen.entity.Title;
import com.pelbefen.expenses.asynctask.ExpensesGetAppSetupAsyncTask;
import com.pelbefen.expenses.asynctask.ExpensesGetTitlesAsyncTask;
import com.pelbefen.expenses.asynctask.GetCurrencyDataAsyncTask;
import com.pelbefen.expenses.asynctask.GetEnvironmentAsyncTask;
import com.pelbefen.expenses.asynctask.GetExpenseTypesAsyncTask;
import com.pelbefen.expenses.asynctask.GetMaxFileSizeAsyncTask;
import com.pelbefen.expenses.interfaces.IDataProcess;
import com.pelbefen.expenses.preference.ExpensesAppSetupPreference;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.interfaces.IRefresh;
import com.pelbefen.interfaces.IUpdateTitles;
import com.pelbefen.util.CommonLog;

import java.util.List;

/**
 * The {@code GetDataManager} is a class that starts and manages the processes related to get
 * the necessary data for the app modules to work.
 */
public class GetDataManager implements IDataProcess {

    private Context mContext;

	private boolean mMustGetExpenseTypes;
	private IRefresh mCallBackIRefresh;

	private ExpensesGetAppSetupAsyncTask mAsyncTaskAppSetup;
	private GetCurrencyDataAsyncTask mAsyncTaskCurrencyData;
	private GetExpenseTypesAsyncTask mAsyncTaskExpenseTypes;
	private GetEnvironmentAsyncTask mAsyncTaskEnvironment;
	private GetMaxFileSizeAsyncTask mAsyncTaskMaxFileSize;
	private ExpensesGetTitlesAsyncTask mAsyncTaskTitle;

	/**
	 * Creates a manager that runs its requests with the given context.
	 */
	public GetDataManager(Context mContext) {
		this.mContext = mContext;
	}

    /**
     * This method starts get data process.
     *
     * @param getExpenseTypesDefaultValue     A flag to indicate if expense types must be downloaded or not
     * @param callBackIFragmentBaseRefresh Callback passed to the expense types request
     */
	@Override
	public void startGetDataProcess(boolean getExpenseTypesDefaultValue,
			IRefresh callBackIFragmentBaseRefresh) {

		startGetDataProcess(getExpenseTypesDefaultValue, callBackIFragmentBaseRefresh, false);
	}

    /**
     * This method starts get data process.
     *
     * @param getExpenseTypesDefaultValue     A flag to indicate if expense types must be downloaded or not
     * @param callBackIFragmentBaseRefresh Callback passed to the expense types request
     * @param refreshGetEnvironmentData A flag to indicate if get environment request must be refreshed or not
     */
    public void startGetDataProcess(boolean getExpenseTypesDefaultValue,
                                    IRefresh callBackIFragmentBaseRefresh, boolean refreshGetEnvironmentData) {

        // Cancels any tasks still running before starting new ones, so requests from an earlier
        // run do not overlap with these.
        stopGetDataProcess();

        CommonLog.info(getClass().getName(), "Starting GetData process");

        // With no context nothing starts, and continueGetDataProcess also does nothing.
        if (mContext != null) {
            mMustGetExpenseTypes = getExpenseTypesDefaultValue;
            mCallBackIRefresh = callBackIFragmentBaseRefresh;

            // The environment request runs first and is given this manager so it can trigger the
            // rest of the chain.
            mAsyncTaskEnvironment = new GetEnvironmentAsyncTask(mContext, this, refreshGetEnvironmentData);
            mAsyncTaskEnvironment.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Second stage: launches the currency, expense type, app setup, file size and title requests.
     */
    @Override
    public void continueGetDataProcess() {
        if (mContext != null) {
            // Get the currency list in the background
            mAsyncTaskCurrencyData = new GetCurrencyDataAsyncTask(mContext);
            mAsyncTaskCurrencyData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // The flag and callback were saved by startGetDataProcess and are cleared by
            // stopGetDataProcess, so a stop done in between skips this request.
            if (mMustGetExpenseTypes) {
                startGetExpenseTypesProcess(mCallBackIRefresh);
            }

            mAsyncTaskAppSetup = new ExpensesGetAppSetupAsyncTask(mContext,
                    new ExpensesAppSetupPreference(mContext));
            mAsyncTaskAppSetup.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            mAsyncTaskMaxFileSize = new GetMaxFileSizeAsyncTask(mContext);
            // Runs on the default serial executor, unlike the three thread-pool tasks above.
            mAsyncTaskMaxFileSize.execute();

            mAsyncTaskTitle = new ExpensesGetTitlesAsyncTask(mContext,
                    ExpensesDynamicPreference.getNeededTitlesIDs(mContext), new IUpdateTitles() {
                @Override
                public void setTitles(Context context, List<Title> titles) {
                    // Writes the titles it gets back into the dynamic preferences.
                    ExpensesDynamicPreference.setTitles(context, titles);
                }
            });
            mAsyncTaskTitle.execute();
        }
    }

    @Override
    public void startGetExpenseTypesProcess(IRefresh callBackIFragmentBaseRefresh) {
        CommonLog.info(getClass().getName(), "Starting GetExpenseTypes process");

        if (mContext != null) {
            mAsyncTaskExpenseTypes = new GetExpenseTypesAsyncTask(mContext, callBackIFragmentBaseRefresh);
            mAsyncTaskExpenseTypes.execute();
        }
    }

	/**
	 * Clears the pending flag and callback, then cancels every task started so far; it is safe to
	 * call before anything has started.
	 */
	@Override
	public void stopGetDataProcess() {
		CommonLog.info(getClass().getName(), "Stopping GetData process");

		mMustGetExpenseTypes = false;
		mCallBackIRefresh = null;

		if (mAsyncTaskExpenseTypes != null) {
			// Passing true interrupts a task that is already running.
			mAsyncTaskExpenseTypes.cancel(true);
		}

        if (mAsyncTaskAppSetup != null) {
            mAsyncTaskAppSetup.cancel(true);
        }

		if (mAsyncTaskCurrencyData != null) {
			mAsyncTaskCurrencyData.cancel(true);
		}

		if (mAsyncTaskEnvironment != null) {
			mAsyncTaskEnvironment.cancel(true);
		}

		if (mAsyncTaskMaxFileSize != null) {
			mAsyncTaskMaxFileSize.cancel(true);
		}

        if (mAsyncTaskTitle != null) {
            mAsyncTaskTitle.cancel(true);
        }
	}

}
