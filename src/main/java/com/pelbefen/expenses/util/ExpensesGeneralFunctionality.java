/*
 * Static helpers for account and pending-sync checks, a repeating reminder alarm, high-priority
 * notifications about external transactions, and broadcast intents that refresh the expense list.
 * They also handle the receipt-service consent status kept in the stored environment. Most methods
 * read preferences or the environment through ExpensesDynamicPreference on each call, and the only
 * state kept between calls is the pending-notification flag. Consent is an int code compared
 * against the four constants, and accepting or rejecting writes the environment back at once.
 */
package com.pelbefen.expenses.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

import com.pelbefen.account.AccountAuthenticator;
import com.pelbefen.expenses.R;
import com.pelbefen.expenses.database.ExpensesDatabaseManager;
import com.pelbefen.expenses.entity.Environment;
import com.pelbefen.expenses.entity.ExpenseType;
import com.pelbefen.expenses.entity.ExternalTransactionData;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.preference.ExpensesPreferenceManager;
import com.pelbefen.expenses.receiver.ReminderReceiver;
import com.pelbefen.expenses.webservice.ExpensesWebservice;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.util.GeneralFunctionality;
import com.pelbefen.util.NotificationHelper;

import java.util.Calendar;
import java.util.Locale;

public class ExpensesGeneralFunctionality extends GeneralFunctionality
{

    /**
     * Consent codes stored in the environment; isUserConsentAccepted also treats not-required as
     * accepted.
     */
    private static final int USER_CONSENT_NOT_REQUIRED = 0;
    private static final int USER_CONSENT_NOT_ASKED = 1;
    private static final int USER_CONSENT_REJECTED = 2;
    private static final int USER_CONSENT_ACCEPTED = 3;

	public static boolean existsAnyAccount(Context pContext)
	{
		AccountAuthenticator authenticator = new AccountAuthenticator(pContext, ExpensesWebservice.getAccountSelector());
		// True when the authenticator lists at least one account for the webservice's account
		// selector.
		return authenticator.getAccounts().length > 0;
	}

	public static int getNumItemsToSync(Context pContext)
	{
		ExpensesDatabaseManager dbManager = new ExpensesDatabaseManager(pContext);
		return dbManager.getNumItemsToSync();
	}

	/**
	 * Acts only when reminders for unsynced expenses are enabled. The first firing is reminderTime
	 * minutes from now, then it repeats at that interval. Example: 30 gives a first alarm in 30
	 * minutes and an interval of 1800000 ms.
	 */
	public static void launchReminderNotification(Context pContext)
	{
		ExpensesPreferenceManager preferenceManager = new ExpensesPreferenceManager(pContext);
		if (preferenceManager.getNotificationsForUnsyncedExpenses())
		{
			int reminderTime = preferenceManager.getNotificationsReminder();

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.MINUTE, reminderTime);

			PendingIntent pendingIntent = getPendingIntentForReminderNotification(pContext);

			AlarmManager alarmManager = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);

			if (alarmManager != null)
			{
				// A repeating alarm for an equal PendingIntent replaces any earlier one, so
				// repeated calls do not stack alarms.
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),  reminderTime * 60 * 1000, pendingIntent);
			}
		}
	}

	public static void cancelReminderNotification(Context pContext)
	{
		// Rebuilds an equal PendingIntent so that the alarm set earlier matches and is cancelled;
		// the intent itself is then cancelled too.
		PendingIntent pendingIntent = getPendingIntentForReminderNotification(pContext);

		AlarmManager alarmManager = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);

		if (alarmManager != null)
		{
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel();
		}
	}

	private static PendingIntent getPendingIntentForReminderNotification(Context pContext)
	{
		Intent intent = new Intent(pContext, ReminderReceiver.class);
		// Request code 0 and no flags, so every call yields a matching PendingIntent for the same
		// receiver, which is what lets cancel find the alarm.
		return PendingIntent.getBroadcast(pContext, 0, intent, 0);
	}

	/**
	 * Static flag set by callers; it only allows pending-confirmation notices when the user's
	 * unsynced-expense preference is also on.
	 */
	static boolean pendingNotificationEnabled = false;

	public static void setEnabledPendingNotification(boolean pPendingNotificationStatus)
	{
		pendingNotificationEnabled = pPendingNotificationStatus;
	}

	public static boolean shouldNotifyPendingConfirmation(Context pContext)
	{
		ExpensesPreferenceManager preferenceManager = new ExpensesPreferenceManager(pContext);
		return pendingNotificationEnabled && preferenceManager.getNotificationsForUnsyncedExpenses();
	}

	/**
	 * Posts under the transaction id, so a later notice for the same transaction replaces the
	 * earlier one.
	 */
	public static void createAutoattachNotification(Context pContext, ExternalTransactionData pExternalTransactionData, String pNotificationId)
	{
		String notificationText = createAutoattachNotificationText(pContext, pExternalTransactionData, pNotificationId);
		createNotification(pContext, notificationText, pExternalTransactionData.externalTransactionId);
	}

	public static void createConvertedAmountNotification(Context pContext, ExternalTransactionData pExternalTransactionData)
	{
		String notificationText = createConvertedAmountNotificationText(pContext, pExternalTransactionData);
		createNotification(pContext, notificationText, pExternalTransactionData.externalTransactionId);
	}

	private static String createAutoattachNotificationText(Context pContext, ExternalTransactionData pExternalTransactionData, String pNotificationId)
	{
		// Two decimals in the default locale plus the currency code: 12.5 with EUR gives "12.50
		// EUR", or "12,50 EUR" in a comma locale.
		String amount = String.format(Locale.getDefault(),"%.2f", pExternalTransactionData.amount) + " " + pExternalTransactionData.currencyCode;
		ExpenseType expenseType = ExpensesDynamicPreference.getExpenseType(pContext, pExternalTransactionData.expenseTypeId);

		// A missing expense type leaves the description empty rather than failing.
		String expenseTypeDescription = "";
		if (expenseType != null)
		{
			expenseTypeDescription = expenseType.description;
		}

		return ExpensesDynamicPreference.getTitle(pContext, 263, expenseTypeDescription, amount, pNotificationId);
	}

	private static String createConvertedAmountNotificationText(Context pContext, ExternalTransactionData pExternalTransactionData)
	{
		String amount = String.format(Locale.getDefault(),"%.2f", pExternalTransactionData.amount) + " " + pExternalTransactionData.currencyCode;
		ExpenseType expenseType = ExpensesDynamicPreference.getExpenseType(pContext, pExternalTransactionData.expenseTypeId);

		String expenseTypeDescription = "";
		if (expenseType != null)
		{
			expenseTypeDescription = expenseType.description;
		}

		// Same inputs as the auto-attach text, but title 264 and no notification id argument.
		return ExpensesDynamicPreference.getTitle(pContext, 264, expenseTypeDescription, amount);
	}

	private static void createNotification(Context pContext, String pNotificationText, String pNotificationId)
	{
		// Uses the helper's channel id, with high priority, an empty vibration pattern and removal
		// when the user taps the notice.
		NotificationCompat.Builder mBuilder = new
				NotificationCompat.Builder(pContext, NotificationHelper.getNotificationChannelId(pContext))
				.setContentTitle(ExpensesDynamicPreference.getTitle(pContext, 202))
				.setContentText(pNotificationText)
				.setSmallIcon(R.drawable.ic_notification_place)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(pNotificationText))
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setVibrate(new long[0])
				.setAutoCancel(true);

		Notification note = mBuilder.build();

		NotificationManager mNotificationManager = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);

		if (mNotificationManager != null)
			mNotificationManager.notify(Integer.valueOf(pNotificationId), note);
	}

	/**
	 * The error extra is added only when true, so receivers must read its absence as false.
	 */
	public static Intent createUpdateExpenseListIntent(String pUploadId, boolean pIsSyncing, boolean pSyncingHasError)
	{
		Intent intent = new Intent("com.pelbefen.expenses.UPDATE_EXPENSE_LIST");
		intent.putExtra("ExtraUploadId", pUploadId);
		intent.putExtra("ExtraIsSyncing", pIsSyncing);
		if(pSyncingHasError)
		{
			intent.putExtra("ExtraSyncingHasError", true);
		}
		return intent;
	}

	public static void updateEnvironmentUserConsentStatus(Context pContext, boolean pConsentStatus)
	{
		Environment environment = ExpensesDynamicPreference.getEnvironment(pContext);

		// True maps to accepted (3) and false to rejected (2); the environment is stored again
		// right away.
		environment.system.receiptServiceUserConsentInfo.status = pConsentStatus ? USER_CONSENT_ACCEPTED : USER_CONSENT_REJECTED;

		ExpensesDynamicPreference.setEnvironment(pContext, environment);
	}

	public static boolean isUserConsentNotAsked(Context pContext)
	{
		return ExpensesDynamicPreference.getEnvironment(pContext).system.receiptServiceUserConsentInfo.status == USER_CONSENT_NOT_ASKED;
	}

	public static boolean isUserConsentAccepted(Context pContext)
	{
		// Not-required (0) also counts as accepted.
		return ExpensesDynamicPreference.getEnvironment(pContext).system.receiptServiceUserConsentInfo.status == USER_CONSENT_ACCEPTED ||
				ExpensesDynamicPreference.getEnvironment(pContext).system.receiptServiceUserConsentInfo.status == USER_CONSENT_NOT_REQUIRED;
	}

	public static boolean hasUserConsentChangedToAccept(Context pContext)
    {
        int currentConsent = ExpensesDynamicPreference.getEnvironment(pContext).system.receiptServiceUserConsentInfo.status;
        int oldConsent = ExpensesDynamicPreference.getPreviousUserConsentStatus(pContext);

        // True only on a change into accepted: previous 1 and current 3 give true, while previous
        // 3 and current 3 give false.
        return currentConsent == USER_CONSENT_ACCEPTED && currentConsent != oldConsent;
    }
    
    public static String getAppVersion(Context pContext)
    {
        String pkgName = pContext.getPackageName();
        try
        {
            PackageInfo packageInfo = pContext.getPackageManager().getPackageInfo(pkgName, 0);
            // The manifest's versionName; an empty string if the package lookup fails.
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return "";
        }
    }
	
	public static boolean supportsReceiptUploadFunctionality(Context pContext)
    {
		Environment environment = ExpensesDynamicPreference.getEnvironment(pContext);
		
		// A missing system section means the feature is off.
		if (environment.system != null)
		{
			return environment.system.supportsReceiptUploadFunctionality;
		}
		return false;
	}
	
	public static boolean supportsClaimsFunctionality(Context pContext)
	{
		boolean supportsClaims = false;
		
		if (pContext != null)
		{
			Environment environment = ExpensesDynamicPreference.getEnvironment(pContext);
			// Claims need the flag plus a non-empty public API base URI and version; any missing
			// piece, or a null context, gives false.
			if (environment.system != null && environment.system.useClaims)
				if (environment.system.publicApiBaseUri != null &&
						!environment.system.publicApiBaseUri.isEmpty())
					if (environment.system.publicApiVersion != null && !environment.system.publicApiVersion.isEmpty())
						supportsClaims = true;
		}
		return supportsClaims;
	}
	
	/**
	 * For expense types that cannot set a currency, a non-empty currency is replaced by the
	 * configured default unless that default is empty. Example: data in USD with default EUR
	 * becomes EUR.
	 */
	public static void updateExternalTransactionDefaultCurrency(Context pContext, ExternalTransactionData pExternalTransactionData)
	{
		if (pExternalTransactionData != null)
		{
			ExpenseType expenseType;
			expenseType = ExpensesDynamicPreference.getExpenseType(pContext, pExternalTransactionData.expenseTypeId);
			if (expenseType != null && !expenseType.canSetCurrency && !pExternalTransactionData.currencyCode.isEmpty())
			{
				String defaultCurrencyCode = ExpensesDynamicPreference.getDefaultCurrencyCode(pContext);
				pExternalTransactionData.currencyCode = defaultCurrencyCode.isEmpty() ? pExternalTransactionData.currencyCode : defaultCurrencyCode;
			}
		}
	}
	
	public static boolean isCurrentBackend(Context pContext)
	{
		String backend = DynamicPreference.getBackend(pContext);
		// A null stored backend gives false; otherwise the value must match the fixed name
		// exactly, case included.
		return (backend != null && backend.equals("UNIT4EXPENSES"));
	}
}
