/*
 * Runs the certificate chooser locked to landscape on extra-large screens and portrait otherwise,
 * requested after the parent's onCreate has launched the chooser.
 */
package com.pelbefen.security;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.pelbefen.util.UIFunctionality;

public class CertificateRequestorMultiOrientationActivity extends CertificateRequestorActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(UIFunctionality.isXLargeScreen(this) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
