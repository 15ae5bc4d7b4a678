/*
 * Delivers a titled list of Value subtypes under a key, and toggles progress display.
 */
package com.pelbefen.interfaces;

import com.pelbefen.entity.Value;

import java.util.List;

public interface IUpdateValueList {

    public void updateList(String title, List<? extends Value> response, String key);

    void showProgress(boolean visibility);

}
