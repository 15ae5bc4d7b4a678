/*
 * Controls a staged data download: start it with an expense-types flag and a refresh callback,
 * continue to the next stage, fetch expense types alone, or stop.
 */
package com.pelbefen.expenses.interfaces;

import com.pelbefen.interfaces.IRefresh;

public interface IDataProcess {

    void startGetDataProcess(boolean getExpenseTypesInfoDefaultValue,
                             IRefresh callBackIFragmentBaseRefresh);

    void continueGetDataProcess();

    void startGetExpenseTypesProcess(IRefresh callBackIFragmentBaseRefresh);

    void stopGetDataProcess();
}
