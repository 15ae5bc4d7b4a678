/*
 * Callback through which an implementer receives a list of AppSetup entries.
 */
package com.pelbefen.interfaces;

import com.pelbefen.entity.AppSetup;

import java.util.List;

public interface IAppSetupPreference {
	void setAppSetup(List<AppSetup> result);
}
