/*
 * Lets a host set, complete and query refresh state, or refresh when ready.
 */
package com.pelbefen.interfaces;

public interface IRefresh {
    public void setRefreshing();

    public void setRefreshComplete();

    public void refreshIfAppIsReady();

    public boolean isRefreshing();
}
