/*
 * Callback that hands an implementer a list of Title entities with a context.
 */
package com.pelbefen.interfaces;

import android.content.Context;

import com.pelbefen.entity.Title;

import java.util.List;

public interface IUpdateTitles {
	public void setTitles(Context context, List<Title> titles);
}
