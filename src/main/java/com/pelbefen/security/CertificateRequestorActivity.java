/*
 * Runs the system certificate chooser and returns its answer to the caller. onCreate opens
 * KeyChain's alias picker, preselecting any alias passed in EXTRA_ALIAS. The callback then
 * finishes with RESULT_OK and the chosen alias under RESULT_ALIAS, or with RESULT_CANCELED when
 * none was picked. RESULT_ALIAS and EXTRA_ALIAS share the same key string.
 */
package com.pelbefen.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

public class CertificateRequestorActivity extends Activity implements KeyChainAliasCallback {

	public static final String RESULT_ALIAS = "CertificateRequestor.alias";
	public static final String EXTRA_HOST = "CertificateRequestor.host";
	public static final String EXTRA_PORT = "CertificateRequestor.port";
	public static final String EXTRA_ALIAS = "CertificateRequestor.alias";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		String alias = null;

		if (intent.hasExtra(EXTRA_ALIAS)) {
			alias = intent.getStringExtra(EXTRA_ALIAS);
		}

		// The null key types, issuers and host, plus port 0, leave the chooser unfiltered; the
		// alias argument only preselects an entry.
		KeyChain.choosePrivateKeyAlias(this, this, null, null, null, 0, alias);
	}

	//
	// KeyChainAliasCallback
	//

	@Override
	public void alias(String alias) {
		if (alias == null) {
			setResult(RESULT_CANCELED);
		} else {
			Intent intent = new Intent();
			intent.putExtra(RESULT_ALIAS, alias);				
			setResult(RESULT_OK, intent);
		}
		finish();
	}
}
