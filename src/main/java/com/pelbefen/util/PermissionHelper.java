package com.pelbefen.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to check if permissions are granted and whether they have been requested
 */
public class PermissionHelper {

	/**
	 * Requests camera permission if the user has not granted or denied this area
	 * @param context Activity calling the method
	 * @return true if the permission has already been granted
	 */
	public static boolean requestCameraPermission(Activity context, int requestcode) {
		return requestPermission(context, new String[]{
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA
		}, requestcode);
	}

	/**
	 * Requests location permission if the user has not granted or denied this area
	 * @param context Activity calling the method
	 * @return true if the permission has already been granted
	 */
	public static boolean requestLocationPermission(Activity context, int requestcode) {
		return requestPermission(context, new String[]{
				Manifest.permission.ACCESS_FINE_LOCATION
		}, requestcode);
	}

	/**
	 * Requests storage permission if the user has not granted or denied this area
	 * @param context Activity calling the method
	 * @return true if the permission has already been granted
	 */
	public static boolean requestStoragePermission(Activity context, int requestcode) {
		return requestPermission(context, new String[]{
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		}, requestcode);
	}

	private static boolean requestPermission(Activity context, String permissions[], int requestcode){
		// Only the permissions not yet granted are requested. The method returns true only when
		// all were already granted, and the user's answer arrives later in the activity's result
		// callback.
		boolean permissionGranted = true;
		List<String> requestForPermission = new ArrayList<>();

		// Check all permissions that needs requesting
		for(String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				permissionGranted = false;
				requestForPermission.add(permission);
			}
		}

		// Launch request dialog for permission
		if(!permissionGranted) {
			// The request code is passed through unchanged, so the activity's result callback can
			// tell which request is being answered.
			ActivityCompat.requestPermissions(context, requestForPermission.toArray(new String[requestForPermission.size()]), requestcode);
		}

		return permissionGranted;
	}

	public static boolean isCameraPermissionGranted(String permission[], int results[]) {
		boolean granted = false;

		// Check incoming data for permission
		if(permission.length != 0 && results.length != 0) {
			granted = true;
			int i = 0;
			for(String currentPermission : permission) {
				// Every result must be granted, and every permission listed must be camera or
				// storage. Empty arrays give false.
				if(results[i] != PackageManager.PERMISSION_GRANTED ||
						(currentPermission.compareTo(Manifest.permission.CAMERA) != 0 &&
						currentPermission.compareTo(Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0)) {
					granted = false;
				}
				i++;
			}
		}

		return granted;
	}

	public static boolean isLocationPermissionGranted(String permission[], int results[]) {
		return isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, permission, results);
	}

	public static boolean isStoragePermissionGranted(String permission[], int results[]) {
		return isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, permission, results);
	}

	private static boolean isPermissionGranted(String permissionToCheck, String permission[], int results[]) {
		// Only the first entry of each array is checked, so this fits requests made for a single
		// permission.
		return results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED
				&& permission.length > 0 && permission[0].compareTo(permissionToCheck) == 0;
	}
}
