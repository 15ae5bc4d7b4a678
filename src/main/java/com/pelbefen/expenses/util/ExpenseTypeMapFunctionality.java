/*
 * Filters the expense types linked to a receipt type by whether the expense location matches the
 * user's home country code. A domestic location drops always-abroad types and a foreign one drops
 * always-domestic types. An empty location or empty home code keeps every type.
 */
package com.pelbefen.expenses.util;

import android.content.Context;

import com.pelbefen.expenses.entity.ExpenseType;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;

import java.util.ArrayList;
import java.util.List;

public class ExpenseTypeMapFunctionality
{
	public static List<ExpenseType> mapExpenseTypes(Context pContext,
			String pReceiptTypeId, String pLocation)
	{
		Boolean abroad = false;
		Boolean domestic = false;
		
		if (pLocation != null && !pLocation.isEmpty())
		{
			String homeCountryCode = ExpensesDynamicPreference
					.getEnvironment(pContext).user.homeCountryCode;
			// Example: home "DE" and location "de" give domestic true, so always-abroad types are
			// excluded.
			if (homeCountryCode.length() > 0)
			{
				domestic = pLocation.equalsIgnoreCase(homeCountryCode);
				abroad = (!domestic);
			}
		}
		
		List<ExpenseType> filteredTypes = new ArrayList<ExpenseType>();
		List<ExpenseType> receiptTypes = ExpensesDynamicPreference
				.getExpenseTypesByReceiptTypeId(pContext, pReceiptTypeId);
		for (ExpenseType expenseType : receiptTypes)
			if (!((domestic && expenseType.isAlwaysAbroad) || (abroad && expenseType.isAlwaysDomestic)))
				filteredTypes.add(expenseType);
		
		return filteredTypes;
	}
}
