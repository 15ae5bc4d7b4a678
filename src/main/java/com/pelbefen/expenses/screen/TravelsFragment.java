/*
 * Shows the travels passed in the fragment arguments and, when one is tapped, moves an external
 * transaction to that travel in the background. A progress dialog blocks the screen until the task
 * calls back. The host activity must implement ITitle, ITransition and ILinkExpenseToTravel,
 * because attaching casts the context to all three. Arguments read in onCreate feed the adapter
 * built in onViewCreated and refreshed in onResume. The task reports through updateScreen: on
 * success the activity is told about both travels and the fragment is popped; on failure the
 * progress dialog is replaced by an OK dialog.
 */
package com.pelbefen.expenses.screen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelbefen.expenses.R;
import com.pelbefen.expenses.adapter.TravelsAdapter;
import com.pelbefen.expenses.asynctask.MoveExternalTransactionToTravelAsyncTask;
import com.pelbefen.expenses.entity.TravelData;
import com.pelbefen.expenses.interfaces.ILinkExpenseToTravel;
import com.pelbefen.expenses.interfaces.ILinkTravel;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.interfaces.ITitle;
import com.pelbefen.interfaces.ITransition;
import com.pelbefen.screen.CommonListFragment;
import com.pelbefen.screen.dialog.CommonUnit4Dialog;
import com.pelbefen.util.CommonLog;
import com.pelbefen.util.UIFunctionality;

import java.util.List;

public class TravelsFragment extends CommonListFragment implements ILinkTravel {
	public static final String KEY_EXTERNAL_TRANSACTION_ID = "ExternalTransactionId";
	public static final String KEY_TRAVEL_LIST = "TravelList";
	public static final String KEY_CURRENT_TRAVEL_ID = "CurrentTravelId";
	private ITitle mCallBackITitle;
	private ITransition mCallBackITransition;
	private ILinkExpenseToTravel mCallBackLinkExpenseToTravel;
	private String mExternalTransactionId;
	private List<TravelData> mTravelList;
	private TravelsAdapter mAdapter;
	private String mCurrentTravelId;
	private CommonUnit4Dialog mDialog;

	@Override
	protected void performOnAttach(final Context context) {
		initInterfaces(context);		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();

		if (arguments != null) {
			mExternalTransactionId = arguments.getString(KEY_EXTERNAL_TRANSACTION_ID);
			mTravelList = arguments.getParcelableArrayList(KEY_TRAVEL_LIST);
			// Defaults to an empty id when the key is absent; if there are no arguments at all,
			// every field stays null.
			mCurrentTravelId = "";
			if (arguments.containsKey(KEY_CURRENT_TRAVEL_ID)) {
				mCurrentTravelId = arguments.getString(KEY_CURRENT_TRAVEL_ID);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_view_with_top_margin, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		CommonLog.info(getClass().getName(), "onViewCreated");

		initializeAdapter();
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().invalidateOptionsMenu();
		updateStringsFromTitles();
		// mAdapter already exists here because onViewCreated runs before onResume and builds it.
		mAdapter.updateAdapter(mTravelList, mCurrentTravelId);
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		showProgressDialog();
		// A position past the end of the adapter's list sends an empty travel id; with 3 travels,
		// position 3 gives "".
		launchMoveAsyncTask(
				position < mAdapter.travelList.size() ?
						mAdapter.travelList.get(position).travelId :
						"");
	}

	public void updateStringsFromTitles() {
		mCallBackITitle.setTitleFromFragment(
				ExpensesDynamicPreference.getTitle(getActivity(), 242),
				mCallBackITitle.getTitlePathLevel(this));
	}

	@Override
	public void updateScreen(String message, TravelData persTravel, TravelData currTravel, boolean successful) {
		if (successful) {
			// The current travel id is passed before the previous one; the order must match the
			// activity's method signature.
			mCallBackLinkExpenseToTravel.updateLinkedExpenseInTravel(mExternalTransactionId, currTravel.travelId, persTravel.travelId);

			// Only travels with a non-empty id are refreshed, so an empty side of the move is
			// skipped.
			if (persTravel.travelId != null && !persTravel.travelId.isEmpty()) {
				mCallBackLinkExpenseToTravel.updateTravelInfo(persTravel);
			}
			if (currTravel.travelId != null && !currTravel.travelId.isEmpty()) {
				mCallBackLinkExpenseToTravel.updateTravelInfo(currTravel);
			}

			closeTravelsFragment();
		} else {
			// mDialog still holds the progress dialog from showProgressDialog, which must be
			// dismissed before the reference is replaced.
			mDialog.cancel();
			mDialog = UIFunctionality.createDialogWithOKButton(getContext(),
					"",
					ExpensesDynamicPreference.getTitle(getContext(), 246));
			mDialog.show();
		}
	}

	private void showProgressDialog() {
		mDialog = UIFunctionality.createProgressDialog(getContext(),
				ExpensesDynamicPreference.getTitle(getContext(), 245),
				false);
		// Not cancellable and without buttons, so the user cannot dismiss it before the task calls
		// updateScreen, which closes it.
		mDialog.getDialog().setCancelable(false);
		mDialog.getNegativeButton().setVisibility(View.GONE);
		mDialog.getPossitiveButton().setVisibility(View.GONE);
		mDialog.show();
	}

	private void launchMoveAsyncTask(String newTravelId) {
		MoveExternalTransactionToTravelAsyncTask asyncTask = new MoveExternalTransactionToTravelAsyncTask(
				getActivity(), this, mExternalTransactionId, newTravelId);
		asyncTask.execute();
	}

	private void closeTravelsFragment() {
		// Dismiss the progress dialog first, then let the activity step its level back before this
		// fragment leaves the back stack.
		mDialog.cancel();
		mCallBackITransition.goLevelBack();
		getActivity().getSupportFragmentManager().popBackStack();
	}

	private void initInterfaces(Context iActivity) {
		// Throws ClassCastException at attach time if the activity lacks any of the three
		// interfaces.
		mCallBackITitle = (ITitle) iActivity;
		mCallBackITransition = (ITransition) iActivity;
		mCallBackLinkExpenseToTravel = (ILinkExpenseToTravel) iActivity;
	}

	private void initializeAdapter() {
		// The adapter survives view recreation; a recreated view reuses it with the current list
		// and selected travel.
		if (mAdapter == null) {
			mAdapter = new TravelsAdapter(getActivity(), mTravelList, mCurrentTravelId);
		} else {
			mAdapter.updateAdapter(mTravelList, mCurrentTravelId);
		}

		setListAdapter(mAdapter.simpleAdapter);
	}
}
