package com.pelbefen.util;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class DataFormatFunctionality {	
	private static final int sFRACTION_DECIMAL = 2;
	private static final String sCOMMA = ",";
	/**
	 * Anchored at both ends. It matches "12.5" and "1 234,56" but rejects "12", ".5" and "12.345":
	 * a separator and one or two digits must end the string.
	 */
	private static final String sDECIMAL_PATTERN = "^\\d{1}[\\d|\\s]*[\\,|\\.]{1}\\d{1,2}$";
	private static final String sEMPTY = "";
	/**
	 * SimpleDateFormat letter for seconds, so the default input pattern reads only a seconds
	 * number.
	 */
	private static final String sSTANDARD_TIMESTAMP_FORMAT = "s";
	private static final String sTAG = DataFormatFunctionality.class.getSimpleName();
	
	/**
	 * Read once at class load, so later changes to the default locale are not seen here.
	 * formatDecimalValueWithMaximumFractionDigits, by contrast, reads the default on each call.
	 */
	private static final Locale sLOCALE = Locale.getDefault();
	
	 /**
	  * Format a decimal value with MaximumFractionDigits set to the default (2 decimal places).
	  * Use UK Locale –might not be appropriate for other countries.
	  * Use where the internal value needs to use a '.' and not a ',' as decimal separator
		 * 
	  * @param dVal
	  * @return a string representation of a number, with no thousands separator character and a '.'
	  * as decimal separator
	  */
	 public static String formatDecimalValueWithMaximumFractionDigitsDefault(double dVal) {
		 NumberFormat nf = NumberFormat.getNumberInstance(java.util.Locale.UK);
		 nf.setMaximumFractionDigits(sFRACTION_DECIMAL);
		 String result = nf.format(dVal);
		 // UK grouping uses ',' and the decimal mark is '.', so dropping commas leaves plain
		 // digits. For example, 1234567.891 gives "1,234,567.89" and then "1234567.89". Trailing
		 // zeros are dropped, so 2.50 gives "2.5".
		 if(result.contains(sCOMMA)) {
			 result = result.replaceAll(sCOMMA, sEMPTY);
		 }
		 return result;
	 }

	 /**
	  * Format a decimal value for  MaximumFractionDigits set to the default (2 decimal places).
	  * 
	  * @param dVal
	  * @return a string representation of a number, using the separators of the default Locale
	  */
	 public static String formatDecimalValueWithMaximumFractionDigits(double dVal) {
		 NumberFormat nf = NumberFormat.getNumberInstance(java.util.Locale.getDefault());
		 nf.setMaximumFractionDigits(sFRACTION_DECIMAL);
		 // Grouping and decimal marks follow the default locale at call time, e.g. 1234.5 gives
		 // "1.234,5" under a German locale.
		 String result = nf.format(dVal);
		 
		 return result;
	 }
	 
	
	/**
	 * Converts a decimal number to the format specified in the Locale.
	 * @param decimalStr the number in string format to be converted.
	 * @return the number as a string in default format. If the value can’t be
	 * cast to a decimal value, the original value is returned.
	 * Default format: 1,234.56  
	 */
	public static String formatDecimalValue(String decimalStr) {
		String result = decimalStr;
		try {
			NumberFormat formatter = getNumberFormat();
			
			// parseDouble expects '.' as decimal separator whatever the locale, so "1,5" fails and
			// is returned unchanged. A null input comes back as null.
			double value = Double.parseDouble(decimalStr);
			
			// Exactly two fraction digits, so "3" gives "3.00" under a UK-style locale.
			result = formatter.format(value);
		} catch (NumberFormatException | NullPointerException e) {
			Logger.getLogger(sTAG).log(Level.INFO, e.getMessage());
		}

		return result;
	}
	
	/**
	 * Converts a decimal number to the format specified in the Locale.
	 * @param value the number to be converted.
	 * @return the number as a string in default format, without forcing
	 * fraction digits.
	 */
	public static String formatDecimalValue(double value) {
		// Passes true, so fraction digits range from 0 to 2: 3.0 gives "3" and 3.456 gives "3.46".
		return formatDecimalValue(value, true);
	}	
	
	/**
	 * Converts a decimal number to string with the format specified in the 
	 * Locale.
	 * @param value the number to be converted.
	 * @param setMinimumFractionDigits define it the fraction digits should be
	 * kept to 0.
	 * @return the number as a string in Locale format.
	 */
	public static String formatDecimalValue(double value,
			boolean setMinimumFractionDigits) {
		NumberFormat formatter = getNumberFormat();
		if (setMinimumFractionDigits) {
			// false keeps the fixed two digits from getNumberFormat.
			formatter.setMinimumFractionDigits(0);
		}
		return formatter.format(value);
	}
	
	/*
	 * Gets a NumberFormatter using the Locale.
	 */
	private static NumberFormat getNumberFormat() {
		NumberFormat formatter = NumberFormat.getNumberInstance(sLOCALE);
		// NumberFormat rounds half-even by default, so 0.125 gives "0.12".
		formatter.setMaximumFractionDigits(2);
		formatter.setMinimumFractionDigits(2);
		return formatter;
	}
	
	/**
	 * Converts a Time date to the format specified in the Locale. 
	 * @param value The value to format.
	 * @param formatStyle Write {@code DateFormat.SHORT} or {@code
	 *        DateFormat.MEDIUM}.
	 * @return the date as a formatted string value. If the value can not be
	 * formatted, returns an empty string.
	 */
	public static String formatTimeValue(Date value, int formatStyle) {
		String result = sEMPTY;
		try {
			result = DateFormat.getTimeInstance(formatStyle, sLOCALE).format(value);
		} catch (NullPointerException e) {
			Logger.getLogger(sTAG).log(Level.INFO, e.getMessage());
		}
		return result;
	}
	
	/**
	 * Converts a date to the format specified in the Locale. 
	 * @param value The string value to format.
	 * @param inputFormat the SimpleDateFormat of the input String.
	 * If the inputFormat is null or empty, it uses a default format.
	 * @return the date as a formatted string value. If the value can not be
	 * formatted, returns the original input.
	 */
	public static String formatDateValue(String value, String inputFormat) {
		return formatDateValue(value, inputFormat, DateFormat.SHORT);
	}
	
	/**
	 * Converts a date to the format specified in the Locale. 
	 * @param value The string value to format.
	 * @param inputFormat the SimpleDateFormat of the input String.
	 * If the inputFormat is null or empty, it uses a default format.
	 * @param formatStyle Write {@code DateFormat.SHORT} or {@code
	 *        DateFormat.MEDIUM}.
	 * @return the date as a formatted string value. If the value can not be
	 * formatted, returns the original input.
	 */
	public static String formatDateValue(String value, String inputFormat, int formatStyle) {
		String result = value;
		SimpleDateFormat formatterInput = null;
		String pattern = sSTANDARD_TIMESTAMP_FORMAT; //default value
		
		if (inputFormat!=null && !inputFormat.isEmpty()) {
		    pattern = inputFormat;
		} 
			
		try { 
			// An invalid pattern throws IllegalArgumentException, which is not caught here.
			formatterInput = new SimpleDateFormat(pattern, sLOCALE);
			// Parsing is lenient and ignores text after the date. Out-of-range fields roll over
			// instead of failing.
			Date tempDate = formatterInput.parse(value); 
			
			DateFormat outFormatter = DateFormat.getDateInstance(formatStyle, sLOCALE);
			result = outFormatter.format(tempDate);
			
		} catch (ParseException | NullPointerException e) {
			Logger.getLogger(sTAG).log(Level.INFO, e.getMessage());
		}

		return result;
	}
	
	 /**
	 * Converts a date to the format specified.
	 * @param date the Date to be formatted.
	 * @param pattern the SimpleDateFormat pattern of the output String.
	 * @return the date as a formatted string value. If the value can not be
	 * formatted, returns an empty string.
	 */
	public static String formatDateValue(Date date, String pattern) {
		String result = sEMPTY;
		try {
			SimpleDateFormat formatterOut = new SimpleDateFormat(pattern, sLOCALE);
			result = formatterOut.format(date);
		} catch (NullPointerException e) {
			Logger.getLogger(sTAG).log(Level.INFO, e.getMessage());
		}
		return result;
	}
	
	/**
	 * Converts a date to the format specified in the Locale. 	  
	 * @param date the Date to be formatted.
	 * @param formatStyle Write {@code DateFormat.SHORT} or {@code
	 *        DateFormat.MEDIUM}.
	 * @return the date as a formatted string value. If the value can not be
	 * formatted, returns the String from Date.toString().
	 */
	public static String formatDateValue(Date date, int formatStyle) {
		// date must not be null: toString runs before the try, so that NullPointerException is not
		// caught.
		String result = date.toString();
		try {
		DateFormat outFormatter = DateFormat.getDateInstance(formatStyle, sLOCALE);
		result = outFormatter.format(date);
			
		} catch (NullPointerException e) {
			Logger.getLogger(sTAG).log(Level.INFO, e.getMessage());
		}

		return result;
	}
	
	/**
	 * Checks if a date can be parseable with the pattern provided.
	 * @param date the String containing the date to be formatted.
	 * @param pattern the SimpleDateFormat of the input String.
	 * @return true if the date is parseable with the pattern selected, false
	 * otherwise.
	 */
	public static boolean isDateParseable(String date, String pattern) {
		boolean result = true;
		try {
			SimpleDateFormat outFormatter = new SimpleDateFormat(pattern, sLOCALE);
			// The same leniency applies here. The result is true even when text follows the date
			// or a field is out of range, e.g. month 13 under "MM/yyyy".
			outFormatter.parse(date);
		} catch (ParseException|NullPointerException e) {
			result = false;
		}
			
		return result;
	}
		
	
	/**
	 * Checks if a String matches a decimal format.
	 * @param stringToCheck The string to be checked.
	 * @return boolean indicating whether the String matches the decimal format.
	 */
	public static boolean isDecimalFormat(String stringToCheck) {		
		return isMatchingRegularExpression(stringToCheck, sDECIMAL_PATTERN);
	}
	
	/**
	 * Checks if a String matches a date format described in the DateFormat
	 * Locale.
	 * @param stringToCheck The string to be checked.
	 * @param datePattern a pattern of the given format.
	 * @return boolean indicating whether the String matches the date format.
	 */
	public static boolean isDateFormat(String stringToCheck, String datePattern) {
		// datePattern is a regular expression, not a SimpleDateFormat pattern. Without ^ and $ it
		// matches anywhere in the string.
		return isMatchingRegularExpression(stringToCheck, datePattern);
	}

	/*
	 * Checks if a regular expression is found in a String.
	 */
	private static boolean isMatchingRegularExpression(String stringToCheck, String pattern) {
		boolean result = false;
		if (stringToCheck!=null) {
		    Pattern l_Pattern = Pattern.compile(pattern);
   			// Every checked string is logged at INFO.
   			Logger.getLogger(sTAG).log(Level.INFO, stringToCheck);

		    // find() accepts a match anywhere; only the anchors in sDECIMAL_PATTERN make it a
		    // whole-string test. Null input gives false.
		    result = l_Pattern.matcher(stringToCheck).find();
	    }

		return result;
	}
}
