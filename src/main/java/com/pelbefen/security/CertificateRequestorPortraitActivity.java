/*
 * Runs the certificate chooser locked to portrait, requested after the parent's onCreate has
 * launched the chooser.
 */
package com.pelbefen.security;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class CertificateRequestorPortraitActivity extends CertificateRequestorActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
