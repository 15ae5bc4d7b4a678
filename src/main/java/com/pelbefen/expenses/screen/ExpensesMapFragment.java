/*
 * Runs the map screen for mileage expenses. It either draws a fixed route built from the From,
 * Vias and To arguments, or records a GPS track by starting LocationService for one track segment
 * after another. When the user finishes, it looks up addresses for the track's first and last
 * points. It then asks MapManager for a map snapshot, and onSnapshotReceived opens
 * ExpenseDetailsFragment with a mileage transaction already filled in. The map mode, route and GPS
 * track are read from the host activity through IMap, not kept here, and MapManager receives this
 * fragment as its IMapScreen. performOnAttach must run before onCreateView, because the view setup
 * uses the MapManager created there.
 */
package com.pelbefen.expenses.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.m4b.maps.MapView;
import com.google.android.m4b.maps.model.LatLng;
import com.pelbefen.expenses.R;
import com.pelbefen.expenses.asynctask.GetGoogleAddressAsyncTask;
import com.pelbefen.expenses.database.ExpensesDatabaseManager;
import com.pelbefen.expenses.entity.DocumentUpload;
import com.pelbefen.expenses.entity.ExpenseType;
import com.pelbefen.expenses.entity.ExternalTransactionBase;
import com.pelbefen.expenses.entity.ExternalTransactionUploadData;
import com.pelbefen.expenses.entity.GPSTrack;
import com.pelbefen.expenses.entity.GPSTrack.TYPE_POINT;
import com.pelbefen.expenses.entity.GPSTrackPoint;
import com.pelbefen.expenses.entity.GoogleRoute;
import com.pelbefen.expenses.interfaces.IMap;
import com.pelbefen.expenses.interfaces.IMapScreen;
import com.pelbefen.expenses.manager.MapManager;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.service.LocationService;
import com.pelbefen.interfaces.IMenu;
import com.pelbefen.interfaces.ITitle;
import com.pelbefen.interfaces.ITransition;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.screen.CommonFragment;
import com.pelbefen.screen.dialog.CommonUnit4Dialog;
import com.pelbefen.security.SSLUtilities;
import com.pelbefen.util.CommonLog;
import com.pelbefen.util.GeneralFunctionality;
import com.pelbefen.util.NotificationHelper;
import com.pelbefen.util.NotificationHelper.SnackBarColor;
import com.pelbefen.util.PermissionHelper;
import com.pelbefen.util.UIFunctionality;

import java.util.ArrayList;
import java.util.List;

public class ExpensesMapFragment extends CommonFragment implements IMapScreen 
{
	/**
	 * Bundle key read in onCreate. Its int value selects TYPE_MANUAL_ROUTE or TYPE_GPS; a missing
	 * key or any other value leaves handleMileageType doing nothing.
	 */
	public static final String KEY_MILEAGE_TYPE = "MileageType";

	//Mileage Event that initializes this Fragment. It specifies (or not) the route to draw in the Map.
	public static final int TYPE_MANUAL_ROUTE = 1;
	public static final int TYPE_GPS = 2;

	//Constants for requesting Permissions to Access to Fine Location.
	//The idea behind creating two different constants is to be able to save different track segments depending on where this permission is requested from
	//If REQUEST_CODE_LOCATION_NON_FIRST_SEGMENT is expected, we should create a new segment. If REQUEST_CODE_LOCATION_FIRST_SEGMENT is expected, we should create the very first.
	public static final int REQUEST_CODE_LOCATION_FIRST_SEGMENT = 2;
	public static final int REQUEST_CODE_LOCATION_NON_FIRST_SEGMENT = 3;

	private int mMileageType;	//Menu Item Mileage ClickId that has been clicked to launch this Fragment with.
	/**
	 * Filled from the arguments only for TYPE_MANUAL_ROUTE and passed on only in that case; for
	 * GPS they keep their initial values.
	 */
	private String mFrom;												
	private String mTo;
	private List<String> mVias;
	
	protected CoordinatorLayout coordinatorLayout;
	private MapView mMapView;
	private TextView mDistanceLabel;
	private TextView mFerryDistanceLabel;
	private View mLayerStopped;
	private RelativeLayout mCarDistanceContainer;
	private RelativeLayout mFerryDistanceContainer;
	private Button mDiscardSessionButton;
	private Button mStopGPSRouteButton;
	private Button mResumeGPSRouteButton;
	private View mSpinner;
	private View mRouteLayer;
	private TextView mRouteTextTitle;
	private TextView mRouteTextLogFrom;
	private TextView mRouteTextLogTo;
	private TextView mRouteTextConnecting;
	private View mRouteProgress;
	private Button mRouteButtonCancel;
	private View mRouteLayerRetryContinue;
	private Button mRouteButtonRetry;
	private Button mRouteButtonContinue;
	
	/**
	 * Remembered so that onResume can restore the spinner on a newly inflated view; initVariables
	 * starts it as GONE.
	 */
	private int mSpinnerVisibility;
	/**
	 * Set by cancelManualRoute and cleared in onCreateView; while it is true, drawRouteInMap
	 * ignores routes.
	 */
	private boolean mMapCancelled;

	/**
	 * Set on every view creation and cleared by the delayed redraw posted in onResume.
	 */
	private boolean mMustReDrawMap;
	/**
	 * Counts the address replies since the last lookup; when it reaches 2, the address phase is
	 * over.
	 */
	private int mRouteLogsUpdated;
	/**
	 * Null means not received yet or not found. onResume requests the lookup again in mode 4 only
	 * when both are null, and createTransactionFromMap builds the description from them.
	 */
	private String mFromAddress;
	private String mToAddress;
	
	//This Fragment has to communicate with other Components (Activity and parent Fragments),
	//since they can't directly communicate through methods.
	private ITitle mCallBackITitle;
	private IMenu mCallBackIMenu;
	private ITransition mCallBackITransition;
	private IMap mCallBackIMap;

	/**
	 * Set by showError; onPause dismisses it and drops it.
	 */
	protected Snackbar snackbar;
	/**
	 * Kept in a field so the negative button's listener can cancel the dialog it belongs to.
	 */
	private CommonUnit4Dialog mDialog;
	/**
	 * Created in performOnAttach. onCreateView and most other methods assume it is non-null.
	 */
	private MapManager mMapManager;
	/**
	 * When true, onCreateView skips handleMileageType, so that view creation neither sends the
	 * manual route again nor starts the location service. onResume clears it.
	 */
	public boolean isSavingOrDeletingTransaction = false;
	
	@Override
	protected void performOnAttach(Context context) 
	{
		// The interfaces are cast before MapManager is created. Each cast throws
		// ClassCastException if the host does not implement that interface.
		initInterfaces(context);
		initVariables(context);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
		
		CommonLog.info(getClass().getName(), "onCreate");

		// Without this call, onPrepareOptionsMenu and onOptionsItemSelected are not invoked for
		// this fragment.
		setHasOptionsMenu(true);
		
        // Default empty list. For a manual route it is replaced by the "Vias" argument, and
        // Bundle.getStringArrayList returns null when that key is absent.
        mVias = new ArrayList<String>();
        
        final Bundle bundle = getArguments();
        
        if (bundle != null)
        {
        	// If the key is missing, mMileageType keeps its current value, which is 0 on a new
        	// instance, so neither type branch runs.
        	if (bundle.containsKey(KEY_MILEAGE_TYPE))
        		mMileageType = bundle.getInt(KEY_MILEAGE_TYPE, 0);
        	
        	if (mMileageType == TYPE_MANUAL_ROUTE)
        	{
        		mFrom = bundle.getString("From", "");
        		mVias = bundle.getStringArrayList("Vias");
        		mTo = bundle.getString("To", "");
        	}
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		CommonLog.info(getClass().getName(), "onCreateView");
		final View convertView = inflater.inflate(R.layout.fragment_map, container, false);
		coordinatorLayout = (CoordinatorLayout) convertView.findViewById(R.id.coordinatorLayout);
		mMapView = (MapView) convertView.findViewById(R.id.mapview);
		// MapView needs every lifecycle call forwarded to it: onCreate here, and onResume,
		// onPause, onDestroy and onLowMemory in the matching callbacks below.
		mMapView.onCreate(savedInstanceState);

		//The "convertView" is re-created every time a new MapFragment is shown.
		//We need to reset this variable so we can re-draw again, otherwise the Map won't be re-drawn.
		
		mMustReDrawMap = true;
		
		//We don't want the Map to be drawn after cancelling a route, so we use the following boolean
		mMapCancelled = false;
		// A new MapView is handed to MapManager on each view creation, so all later drawing goes
		// to the current view.
		mMapManager.initializeMapInstance(mMapView);

		mDistanceLabel = (TextView) convertView.findViewById(R.id.distanceLabel);
		mFerryDistanceLabel = (TextView) convertView.findViewById(R.id.ferryDistanceLabel);
		mCarDistanceContainer = (RelativeLayout) convertView.findViewById(R.id.carDistanceContainer);
		mFerryDistanceContainer = (RelativeLayout) convertView.findViewById(R.id.ferryDistanceContainer);
		
		mLayerStopped = convertView.findViewById(R.id.mapLayerStopped);
		
		mDiscardSessionButton = (Button) mLayerStopped.findViewById(R.id.discardSession);
		mStopGPSRouteButton = (Button) convertView.findViewById(R.id.stopGPSRoute);
		mResumeGPSRouteButton = (Button) convertView.findViewById(R.id.resumeGPSRoute);
		
		mSpinner = convertView.findViewById(R.id.spinner);

		mRouteLayer = convertView.findViewById(R.id.layerRoute);
		mRouteTextTitle = (TextView) mRouteLayer.findViewById(R.id.layerRouteTitle);
		mRouteTextLogFrom = (TextView) mRouteLayer.findViewById(R.id.layerRouteLogFrom);
		mRouteTextLogTo = (TextView) mRouteLayer.findViewById(R.id.layerRouteLogTo);
		mRouteTextConnecting = (TextView) mRouteLayer.findViewById(R.id.layerRouteConnecting);
		mRouteButtonCancel = (Button) mRouteLayer.findViewById(R.id.layerRouteButtonCancel);
		mRouteLayerRetryContinue = mRouteLayer.findViewById(R.id.layerRouteButtonsRetryContinue);
		mRouteButtonRetry = (Button) mRouteLayerRetryContinue.findViewById(R.id.layerRouteButtonRetry);
		mRouteButtonContinue = (Button) mRouteLayerRetryContinue.findViewById(R.id.layerRouteButtonContinue);
		mRouteProgress = mRouteLayer.findViewById(R.id.layerRouteProgress);

		// Listeners are attached only after every view has been looked up, since each one uses the
		// button fields.
		addDiscardSessionListener();
		addStopGPSRouteListener();
		addResumeGPSRouteListener();
		
		addRouteRetryListener();
		addRouteCancelListener();
		addRouteContinueListener();
		
		//Allow sending/receiving Google calls for Map purposes.
		SSLUtilities.CHECK_GOOGLE_CALL = true;

		// Runs last in setup. It may start the location service and change the map mode, both of
		// which need the MapManager and views prepared above.
		if (!isSavingOrDeletingTransaction) 
			handleMileageType();

		return convertView;
	}

	@Override
	public void onResume() 
	{
		//IMPORTANT: The following line has to be in all the Fragments that have a MapView
		mMapView.onResume();
		
		super.onResume();
		
		CommonLog.info(getClass().getName(), "onResume");
		
		// The menu items depend on isVisible() and the current mode, so the menu is rebuilt every
		// time the fragment resumes.
		mCallBackIMenu.updateMenu();
		
		updateStringsFromTitles();

		// The mode lives on the IMap host, and it is pushed into MapManager again after the view
		// may have been recreated.
		mMapManager.setMode(mCallBackIMap.getMapMode());
		
		mSpinner.setVisibility(mSpinnerVisibility);
		
		//Re-draw the route or the track once the view has been re-created.
		if (mMustReDrawMap == true)
		{
			//We wait some time so Screen can be removed correctly and the Map is totally drawn.
			mMapView.postDelayed(new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						// A GoogleRoute takes precedence over a GPS track when both exist, and it
						// is drawn without recentring. If drawing throws, the error is only logged
						// and mMustReDrawMap is still cleared, so no redraw is tried again until
						// the view is recreated.
						if (mCallBackIMap.getGoogleRoute() != null)
							drawRouteInMap(mCallBackIMap.getGoogleRoute(), false);
						else
						if (mCallBackIMap.getGPSTrack() != null)
						{
							mMapManager.drawTrackRouteInMap();
							// The mode is applied again after the track is drawn.
							mMapManager.setMode(mCallBackIMap.getMapMode());
						}
					}
					catch (Exception e)
					{
						CommonLog.info(getClass().getName(), "Problem when re-drawing on Map when onResume");
					}
					
					mMustReDrawMap = false;
				}
				
			}, 500);
		}
		
		//Mode 4: calculating the route descriptions.
		if (mCallBackIMap.getMapMode() == 4 &&
			(mFromAddress == null && mToAddress == null)) {
			// When the screen returns in mode 4 and no address has arrived yet, the lookup starts
			// again. If at least one address is already known, it is not repeated.
			requestRouteDescriptions();
		}
		
		// Cleared so that the next view creation handles the mileage type again.
		isSavingOrDeletingTransaction = false;
	}
	
	@Override
	public void onPause() 
	{
		mMapView.onPause();
		super.onPause();
		
		// A snackbar that is still showing is removed when the screen pauses and is not kept for
		// the next resume.
		if (snackbar != null && snackbar.isShown()) 
		{
			snackbar.dismiss();
			snackbar = null;
		}
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		CommonLog.info(getClass().getName(), "onDestroy");

		//Turn off allowing sending/receiving Google calls for Map purposes.
		SSLUtilities.CHECK_GOOGLE_CALL = false;

		mMapView.onDestroy();
	}
	
	@Override
	public void onLowMemory() 
	{
		super.onLowMemory();
		CommonLog.info(getClass().getName(), "onLowMemory");
		mMapView.onLowMemory();
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) 
	{
		// The menu is cleared before inflating, so the three menu resources are not added twice
		// when the menu is prepared again.
		menu.clear();
		
    	final Activity parentActivity = getActivity();
    	
    	if (parentActivity != null)
    	{
    		final MenuInflater inflater = parentActivity.getMenuInflater();
    		
    		inflater.inflate(R.menu.done, menu);
    		inflater.inflate(R.menu.done_cancel_text, menu);
    		inflater.inflate(R.menu.edit_text, menu);
	    	
	    	final MenuItem item_done = menu.findItem(R.id.item_done);
	    	final MenuItem item_edit = menu.findItem(R.id.item_edit);
	    	final MenuItem item_cancel = menu.findItem(R.id.item_cancel);
	    	final MenuItem menuDone= menu.findItem(R.id.menuDone);

	    	// done, edit and cancel show only in mode 3 (fixed route), and menuDone only in mode 2
	    	// (GPS stopped). Both checks also require isVisible().
	    	final boolean mustBeVisible = mustEditCancelBeVisible();
	    	
	    	item_done.setVisible(mustBeVisible);
	    	item_edit.setVisible(mustBeVisible);
	    	item_cancel.setVisible(mustBeVisible);

	    	menuDone.setVisible(mustDoneBeVisible());
	    	
	    	item_done.setTitle(DynamicPreference.getTitle(parentActivity, 21));
	    	item_edit.setTitle(DynamicPreference.getTitle(parentActivity, 102));
	    	item_cancel.setTitle(DynamicPreference.getTitle(parentActivity, 47));
    	}

    	super.onPrepareOptionsMenu(menu);
	}
	
	@Override 
    public boolean onOptionsItemSelected(final MenuItem item) 
    {
		// super is always called first, but its result is returned only for items not handled
		// here. Handled ids return true even when the mode check skips the action.
		final boolean superResult = super.onOptionsItemSelected(item);
		boolean result = true;
		
		final int currentMode = mCallBackIMap.getMapMode();
		
    	switch(item.getItemId()) 
    	{
    		case R.id.item_done:
    			launchDetailsScreen();
    			break;
    			
    		case R.id.item_edit:
    			// Edit and cancel act only in mode 3. Edit goes back with a back press, while
    			// cancel resets the map and shows the expenses fragment.
    			if (currentMode == 3)
    				getActivity().onBackPressed();
    			
    			break;
    			
    		case R.id.item_cancel: 
    			if (currentMode == 3)
    				cancelManualRoute();
    			
    			break;
    			
    		case R.id.menuDone:
    			// Starts the address lookup. When both addresses are found, updateRouteLayer opens
    			// the details screen on its own.
    			requestRouteDescriptions();
    			break;
    			
    		default:
    			result = superResult;
    			break;
    	}
    	
    	return result;
    }
	
	private void addDiscardSessionListener()
	{
		mDiscardSessionButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// Mode 0 is set before leaving, so the map is left undefined.
				mMapManager.setMode(0);
				getActivity().onBackPressed();
			}
		});
	}

	private void addStopGPSRouteListener()
	{
		mStopGPSRouteButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// Sets mode 2 and stops tracking. With no recorded track there is nothing to save,
				// so the screen goes back; otherwise only the title is refreshed.
				mMapManager.setMode(2);
				
				//Stop Tracking the Position.
				getActivity().stopService(new Intent(getActivity(), LocationService.class));

				if (mCallBackIMap.getGPSTrack() == null)
					getActivity().onBackPressed();
				else
					updateFragmentTitle();
			}
		});
	}
	
	private void addResumeGPSRouteListener()
	{
		mResumeGPSRouteButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				if (mCallBackIMap.getGPSTrack() != null)
				{
					// The new segment is added before the service starts, so launchLocationService
					// computes the new segment's index. Example: a track with 2 segments grows to
					// 3, and the service receives segment id 2.
					mCallBackIMap.getGPSTrack().addNewSegment();
					launchLocationService(false, false);
				}
			}
		});
	}

	private void addRouteRetryListener()
	{
		mRouteButtonRetry.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				requestRouteDescriptions();
			}
		});
	}

	private void addRouteCancelListener()
	{
		mRouteButtonCancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// Cancel and Continue both behave the same way. They stop in mode 2 and take the
				// snapshot even without addresses, and createTransactionFromMap then falls back to
				// the expense type's description.
				mMapManager.setMode(2);
				launchDetailsScreen();
			}
		});
	}

	private void addRouteContinueListener()
	{
		mRouteButtonContinue.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				mMapManager.setMode(2);
				launchDetailsScreen();
			}
		});
	}

	public void updateStringsFromTitles()
	{
		// Button and layer labels come from numeric title ids and are set again on each resume.
		mDiscardSessionButton.setText(ExpensesDynamicPreference.getTitle(getActivity(), 189));
		mStopGPSRouteButton.setText(ExpensesDynamicPreference.getTitle(getActivity(), 185));
		mResumeGPSRouteButton.setText(ExpensesDynamicPreference.getTitle(getActivity(), 194));
		
		mRouteTextTitle.setText(ExpensesDynamicPreference.getTitle(getActivity(), 187));
		mRouteTextConnecting.setText(ExpensesDynamicPreference.getTitle(getActivity(), 188));
		mRouteButtonCancel.setText(DynamicPreference.getTitle(getActivity(), 47));
		mRouteButtonRetry.setText(DynamicPreference.getTitle(getActivity(), 107));
		mRouteButtonContinue.setText(DynamicPreference.getTitle(getActivity(), 108));
		
		updateFragmentTitle();
	}

	/**
	 * The value is stored as well as applied, so onResume can restore it after the view is
	 * recreated.
	 */
	public void updateSpinnerVisibility(final int visibility)
	{
		mSpinner.setVisibility(visibility);
		mSpinnerVisibility = visibility;
	}
	
	public boolean mustEditCancelBeVisible()
	{
		// When the fragment is not visible, the result is false whatever the mode is.
		return (isVisible() && mCallBackIMap.getMapMode() == 3);
	}
	
	public boolean mustDoneBeVisible()
	{
		return (isVisible() && mCallBackIMap.getMapMode() == 2);
	}
	
	/*****
	 * MAP METHODS --- MAP METHODS --- MAP METHODS --- MAP METHODS --- MAP METHODS --- MAP METHODS --- 
	 *****/
	public void resetMap()
	{
		mMapManager.setMode(0);
	}
	
	public void setStoppedMode()
	{
		mMapManager.setMode(2);
	}

	public void drawRouteInMap(final GoogleRoute googleRoute, final boolean centerPositionInScreen)
	{
		// Routes that arrive after cancelManualRoute are dropped until onCreateView clears the
		// flag.
		if (!mMapCancelled)
			mMapManager.drawRouteInMap(googleRoute, centerPositionInScreen);
	}
	
	public void drawTrackInMap(final int type, final List<GPSTrackPoint> gpsTrackPointList, final boolean centerPositionInScreen, float percentage)
	{
		mMapManager.drawTrackInMap(type, gpsTrackPointList, centerPositionInScreen, percentage);
	}
	
	public void requestRouteDescriptions()
	{
		//Set the layer to show the Addresses.
		if (mCallBackIMap.getMapMode() != 4)
			mMapManager.setMode(4);
		else
			setRouteLayerVisibility(true);
		
		final GPSTrack gpsTrackIt = mCallBackIMap.getGPSTrack();
		
		if (gpsTrackIt != null)
		{
			// Addresses are requested only when there is a track with both a first and a last
			// point. Otherwise no task is started and the counter is not reset.
			final LatLng initialPointInAnyZone = gpsTrackIt.getExtremePoint(TYPE_POINT.INITIAL);
			final LatLng finalPointInAnyZone = gpsTrackIt.getExtremePoint(TYPE_POINT.FINAL);
			
			if (initialPointInAnyZone != null && finalPointInAnyZone != null)
			{
				// The counter is reset before the two tasks start, because each reply handled in
				// updateRouteLayer increments it.
				mRouteLogsUpdated = 0;
				
				requestAddressFromWebservice(TYPE_POINT.INITIAL, initialPointInAnyZone);
				requestAddressFromWebservice(TYPE_POINT.FINAL, finalPointInAnyZone);
			}
		}
	}
	
	public void updateRouteLayer(final TYPE_POINT typePoint, final String address)
	{
		final boolean isInitialAddress = (typePoint == TYPE_POINT.INITIAL);
		// For a null address the "not found" title is shown. Otherwise the "found" title is shown,
		// followed by ": " and the address.
		final int titleNotFound = (isInitialAddress) ? 190 : 191;
		final int titleFound = (isInitialAddress) ? 192 : 193;
		final TextView textViewToUpdate = (isInitialAddress) ? mRouteTextLogFrom : mRouteTextLogTo;

		if (typePoint == TYPE_POINT.INITIAL)
			mFromAddress = address;
		else
			mToAddress = address;
		
		textViewToUpdate.setText((address == null) ? 
								 ExpensesDynamicPreference.getTitle(getActivity(), titleNotFound) :
								 ExpensesDynamicPreference.getTitle(getActivity(), titleFound) + ": " + address);
		
		// Failed lookups count too. When the count reaches 2, progress and Cancel are hidden and
		// Retry/Continue are shown. Example: first point found, last point null → the count is 2
		// and the buttons appear, but details do not open on their own.
		mRouteLogsUpdated++;
		
		if (mRouteLogsUpdated == 2) //Both addresses have been received from the Webservice and drawn.
		{
			updateRouteVisibilityViews(false);
			
			//Automatically go to the Details screen if both From and To can be defined
			if (mFromAddress != null && mToAddress != null)
			{
				mMapManager.setMode(2);
				launchDetailsScreen(); 
			}
		}
	}

	private void setRouteLayerVisibility(final boolean prepareRouteLayerToEdit)
	{
		// true clears the earlier addresses and texts, then shows the layer in its progress state.
		// false only hides the layer and keeps any addresses.
		if (prepareRouteLayerToEdit)
		{
			mFromAddress = null;
			mRouteTextLogFrom.setText("");
			mToAddress = null;
			mRouteTextLogTo.setText("");
			updateRouteVisibilityViews(true);
		}
		
		mRouteLayer.setVisibility(prepareRouteLayerToEdit ? View.VISIBLE : View.GONE);
	}
	
	private void updateRouteVisibilityViews(final boolean prepareRouteLayerAsOnCalculatingAddresses)
	{
		// Connecting text, progress and Cancel are shown together, and always opposite to the
		// Retry/Continue row.
		mRouteTextConnecting.setVisibility(prepareRouteLayerAsOnCalculatingAddresses ? View.VISIBLE : View.GONE);
		mRouteProgress.setVisibility(prepareRouteLayerAsOnCalculatingAddresses ? View.VISIBLE : View.GONE);
		mRouteButtonCancel.setVisibility(prepareRouteLayerAsOnCalculatingAddresses ? View.VISIBLE : View.GONE);
		mRouteLayerRetryContinue.setVisibility(prepareRouteLayerAsOnCalculatingAddresses ? View.GONE : View.VISIBLE);
	}
	
	private void requestAddressFromWebservice(final TYPE_POINT typePoint, final LatLng latLngPoint)
	{
		// One task is started for each point, and it carries the typePoint that updateRouteLayer
		// uses to tell the two results apart.
		new GetGoogleAddressAsyncTask(this, typePoint, latLngPoint).execute();
	}

	public void launchLocationService(final boolean isFirstSegment, final boolean performManualRequest)
	{
		// The first segment is always 0; otherwise the id is the last index of the track's
		// segments. Example: 3 segments → id 2.
		final int segmentId = (isFirstSegment) ? 0 : mCallBackIMap.getGPSTrack().getSegments().size() - 1;
		
		// The request code records which kind of segment asked for permission. When the request
		// returns false, an error is shown only for a manual request.
		if (PermissionHelper.requestLocationPermission(getActivity(), (isFirstSegment) ? REQUEST_CODE_LOCATION_FIRST_SEGMENT : REQUEST_CODE_LOCATION_NON_FIRST_SEGMENT))
			callService(segmentId);
		else if (performManualRequest)
			showError(DynamicPreference.getTitle(getActivity(), 142));
	}
	
    private void callService(final int segmentId)
	{
		// The location settings dialog appears only when GPS is off and battery saving mode is
		// off; in that case tracking does not start. A missing network only opens a settings
		// dialog, and tracking still starts in mode 1 with the segment id as an extra.
		if (!GeneralFunctionality.isGPSEnabled(getActivity()) && !GeneralFunctionality.isBatterySavingMode(getActivity()))
			showLocationSettingsDialog();
		else
		{
			if (!GeneralFunctionality.isNetworkAvailable(getActivity()))
				showSettingsDialog();
		
		    mMapManager.setMode(1);

			final Intent locationTrackIt = new Intent(getActivity(), LocationService.class);
			locationTrackIt.putExtra("ExtraSegmentId", segmentId);
			getActivity().startService(locationTrackIt);
		}
	}
	
	private void showSettingsDialog()
	{
		final String title = ExpensesDynamicPreference.getTitle(getActivity(), 181);
		final String message =  ExpensesDynamicPreference.getTitle(getActivity(), 182) + " - " + ExpensesDynamicPreference.getTitle(getActivity(), 183);
		final Intent intent = new Intent(Settings.ACTION_SETTINGS);

		showDialog(title, message, intent);
	}
	
	private void showLocationSettingsDialog()
	{
		final String title = ExpensesDynamicPreference.getTitle(getActivity(), 179);
		final String message =  ExpensesDynamicPreference.getTitle(getActivity(), 180);
		final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

		showDialog(title, message, intent);
	}
	
	private void showDialog(final String title, final String message, final Intent intentSettings)
	{
		// The dialog cannot be dismissed by the user. The positive button opens the given settings
		// screen with request code 0, and the negative button closes the dialog and goes back.
		mDialog = UIFunctionality.createDialog(getActivity(), 
				 title,
				 message,
				 null, 
				 DynamicPreference.getTitle(getActivity(), 0), 
				 DynamicPreference.getTitle(getActivity(), 47), 
				 new View.OnClickListener() 
				 {
					@Override
					public void onClick(View v) 
					{
						startActivityForResult(intentSettings, 0);
					}
				 }, 
				 new View.OnClickListener() 
				 {
						@Override
						public void onClick(View v) 
						{			
							mDialog.cancel();
							getActivity().onBackPressed();
						}
				 });
			
		mDialog.getDialog().setCancelable(false);
		mDialog.show();
	}
	
	@Override
	public void updateDistanceLabel(final double distance)
	{
		// The distance is formatted into the mileage unit, and the car container is shown even if
		// showLayer hid it.
		final String distanceNumber = ExpensesDynamicPreference.parseDistanceIntoMileageDataUnit(getActivity(), distance);
		mDistanceLabel.setText(distanceNumber);
		mCarDistanceContainer.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void updateFerryDistanceLabel(final double distance)
	{
		final String distanceNumber = ExpensesDynamicPreference.parseDistanceIntoMileageDataUnit(getActivity(), distance);
		mFerryDistanceLabel.setText(distanceNumber);
	}
	
	@Override
	public void updateFerryDistanceVisibility(final boolean visible)
	{
		mFerryDistanceContainer.setVisibility((visible) ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void showLayer(final int mode)
	{
		//Modes: 0 not defined, 1 GPS tracking, 2 GPS stopped, 4 calculating descriptions.
		mLayerStopped.setVisibility((mode == 2) ? View.VISIBLE : View.GONE);
		mStopGPSRouteButton.setVisibility((mode == 1) ? View.VISIBLE : View.GONE);
		
		// Both distance containers are hidden only in mode 0. In any other mode the ferry
		// container is shown here, and updateFerryDistanceVisibility can hide it afterwards.
		final int distanceVisibility = (mode == 0) ? View.GONE : View.VISIBLE;
		mCarDistanceContainer.setVisibility(distanceVisibility);
		mFerryDistanceContainer.setVisibility(distanceVisibility);
		
		// The route layer is reset and shown only in mode 4; every other mode hides it and keeps
		// any addresses already received.
		setRouteLayerVisibility(mode == 4);
	}

	@Override
	public void onSnapshotReceived(final String filePath, final String fileType, final Uri snapshotUri) 
	{
		// A document is attached only when both filePath and fileType are non-null. A null Uri
		// gives an empty snapshot path.
		final String snapshotPath = (snapshotUri != null) ? snapshotUri.getPath() : "";
		final DocumentUpload snapshotDocumentUpload = (filePath != null && fileType != null) ? new DocumentUpload(filePath, fileType, snapshotPath) : null;
		final ExpenseDetailsFragment expensesDetails = createDetailsFragment(snapshotDocumentUpload);
		
		mCallBackITransition.addFragment(expensesDetails, "ExpenseDetailsFragment");
	}
	
	@Override
	public void updateFragmentTitle()
	{
		// The title changes as soon as the mode leaves 0.
		final String fragmentTitle = ExpensesDynamicPreference.getTitle(getActivity(), (hasRouteDefined()) ? 212 : 207);
		mCallBackITitle.setTitleFromFragment(fragmentTitle, mCallBackITitle.getTitlePathLevel(this));
	}
	
	
	/*****
	 * TRANSITION_BETWEEN_MAP_AND_DETAILS --- TRANSITION_BETWEEN_MAP_AND_DETAILS --- TRANSITION_BETWEEN_MAP_AND_DETAILS --- TRANSITION_BETWEEN_MAP_AND_DETAILS --- 
	 *****/
	
	//The Details screen is launched once the Map snapshot has been received.
	public void launchDetailsScreen()
	{
		// Only the snapshot is requested here. The details fragment is built and added in
		// onSnapshotReceived.
		mMapManager.getSnapshot();
	}
	
	public void cancelManualRoute()
	{
		// The flag is set before the mode reset, so a route that arrives later is not drawn on the
		// map.
		mMapCancelled = true;
		
		//We remove the Progress Dialog related with drawing the Route in the Map.
		updateSpinnerVisibility(View.GONE);
		
		mMapManager.setMode(0);
		
		((MainActivity)getActivity()).showExpensesFragment();
	}
	
	private ExpenseDetailsFragment createDetailsFragment(final DocumentUpload documentUpload)
	{
		// The details fragment is told that it was created from the map, and it receives the
		// default mileage expense type with the prepared transaction.
		final ExpenseType expenseType = ExpensesDynamicPreference.getDefaultMileageExpenseType(getActivity());
		final ExpenseDetailsFragment result = new ExpenseDetailsFragment();
		final Bundle navigationArguments = new Bundle();
		navigationArguments.putParcelable("ExpenseType", expenseType);
		navigationArguments.putBoolean("CreatedFromMap", true);
		navigationArguments.putBoolean("Action", false);

		final ExternalTransactionUploadData mileageTransaction = createTransactionFromMap(expenseType, documentUpload);
		navigationArguments.putParcelable("ExternalTransactionUploadData", mileageTransaction);

		//Set the correct ImageUri to this Bundle, in order for other situations.
		if (mileageTransaction.documentToAdd != null)
			navigationArguments.putString("ImageUri", documentUpload.filePath);
		
		//This Details screen will come from the Map Side.
		navigationArguments.putInt("LaunchedFrom", 3);
		
		result.setArguments(navigationArguments);
		
		return result;
	}
	
	private ExternalTransactionUploadData createTransactionFromMap(final ExpenseType expenseType, final DocumentUpload documentUpload)
	{
		final ExternalTransactionBase externalTransaction = new ExternalTransactionBase(expenseType, "");

		final ExpensesDatabaseManager expensesDatabaseManager = new ExpensesDatabaseManager(getActivity());
		// The transaction takes the next available id from the database when it is created, before
		// it is saved.
		final ExternalTransactionUploadData mileageTransaction = new ExternalTransactionUploadData(externalTransaction, expensesDatabaseManager.getNextAvailableId(), documentUpload);
		
		double mileageDistance = 0;
		
		// Mode 3 takes its description and carDistance from the route. Mode 2 uses "From -> To"
		// when both addresses exist, or else the expense type's description, together with the
		// track distance. Any other mode leaves the distance at 0.
		switch(mCallBackIMap.getMapMode())
		{
			case 3: //Fixed route
				final GoogleRoute route = mCallBackIMap.getGoogleRoute();
				
				if (route != null)
				{
					mileageTransaction.description = route.getDescriptionFromRoute();
					mileageDistance = route.carDistance;
				}
				
				break;
	
			case 2: //GPS stopped
				
				if (mFromAddress != null && mToAddress != null)
					mileageTransaction.description = mFromAddress + " -> " + mToAddress;
				else 
				{
					mileageTransaction.description = (expenseType != null) ? expenseType.description : "";
				}
					
				if (mCallBackIMap.getGPSTrack() != null)
					mileageDistance = mCallBackIMap.getGPSTrack().getDistance();
				
				break;
		}

		// The distance is multiplied by the configured conversion factor. Example: a distance of
		// 12000 with a factor of 0.001 gives a quantity of 12.0.
		mileageTransaction.quantity = mileageDistance * ExpensesDynamicPreference.getMileageData(getActivity()).mileageUnitFromMetersConversionFactor;
		
		return mileageTransaction;
	}
	
	private boolean hasRouteDefined()
	{
		return mCallBackIMap.getMapMode() != 0;
	}
	
	private void showError(final String errorMessage)
	{
		// Null or empty messages are ignored, and no snackbar is created for them.
		if (errorMessage != null && !errorMessage.isEmpty())
		{
			snackbar = NotificationHelper.createSnackBar(coordinatorLayout, errorMessage, false, SnackBarColor.NEGATIVE);
			snackbar.show();
		}
	}
	
	//Common method that handles how to react depending on the MileageType.
	private void handleMileageType()
	{
		switch (mMileageType)
		{
			case TYPE_MANUAL_ROUTE:
				// The route is handed to the host first, and then the mode is set to 3, which is
				// the fixed-route mode.
				mCallBackIMap.sendManualRoute(mFrom, mVias, mTo);
				mCallBackIMap.setMapMode(3);
				break;
				
			case TYPE_GPS:
				// Mode 0 starts the first segment. Mode 1, where tracking is already running,
				// starts the service again on the last segment. Other modes start nothing, and a
				// denied permission shows no error here because performManualRequest is false.
				if (mCallBackIMap.getMapMode() == 0) 
					launchLocationService(true, false);
				else if (mCallBackIMap.getMapMode() == 1)
					launchLocationService(false, false);
				
				break;
				
			default:
				break;
		}
	}

	private void initInterfaces(final Context context) 
	{
		mCallBackITitle = (ITitle)context;
		mCallBackIMenu = (IMenu)context;
		mCallBackITransition = (ITransition)context;
		mCallBackIMap = (IMap)context;
	}
	
	private void initVariables(final Context context) 
	{
		// The spinner starts hidden, and MapManager receives this fragment as its IMapScreen.
		mSpinnerVisibility = View.GONE;
		mMapManager = new MapManager(context, this);
	}
}
