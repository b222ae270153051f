package com.mirazo.SMSBackupRestore.models;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.Common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * A contact (or a conversation) with all its phone numbers and a record count. containsNumber
 * tells whether a record's address belongs to it, whatever the format of the number.
 */
public abstract class ContactNumbers implements Serializable {

	private static final long serialVersionUID = -4655409232734683575L;

	/**
	 * Trailing digits compared by the partial match, the length ContactNameHelper groups numbers
	 * by. Numbers with fewer digits must match in full.
	 */
	private static final int PARTIAL_MATCH_LENGTH = 8;

	private String mName;
	private final List<String> mNumbers = new ArrayList<>();
	private int mCount;
	/**
	 * Trailing digits of each number, computed by preparePartialMatches. Serialized with the
	 * contact, so a receiving screen gets them ready to use.
	 */
	private HashSet<String> mPartialMatches;

	protected ContactNumbers() {
	}

	protected ContactNumbers(String name, String number, int count) {
		mName = name;
		if (number != null) {
			mNumbers.add(number);
		}
		mCount = count;
	}

	/**
	 * Adds a number (once) and adds count to the record count.
	 */
	public void addNumber(String number, int count) {
		if (number != null && !mNumbers.contains(number)) {
			mNumbers.add(number);
			// Rebuilt with the new number on the next containsNumber.
			mPartialMatches = null;
		}
		mCount += count;
	}

	/**
	 * True when the address is one of the numbers, the same number in another format (spaces,
	 * dashes, country code), or a number ending in the same PARTIAL_MATCH_LENGTH digits. Group
	 * addresses ("a~b") and alphanumeric senders only match as written.
	 */
	public boolean containsNumber(String number) {
		if (number == null) {
			return false;
		}

		final boolean isPhoneNumber = isPhoneNumber(number);
		for (String ownNumber : mNumbers) {
			if (number.equals(ownNumber)
					|| (isPhoneNumber && isPhoneNumber(ownNumber) && PhoneNumberUtils.compare(ownNumber, number))) {
				return true;
			}
		}

		if (mPartialMatches == null) {
			preparePartialMatches();
		}

		String partialMatch = getPartialMatch(number);
		return partialMatch != null && mPartialMatches.contains(partialMatch);
	}

	/**
	 * Name used to order contacts with the same date: the lower-case name, else the number.
	 */
	public String getComparisonName() {
		if (!TextUtils.isEmpty(mName)) {
			return mName.toLowerCase(Locale.getDefault());
		}

		String number = getNumber();
		return number != null ? number : "";
	}

	public int getCount() {
		return mCount;
	}

	public CharSequence getCountForDisplay() {
		return String.valueOf(mCount);
	}

	public String getName() {
		return mName;
	}

	/**
	 * "Name (number, number)" or, without a name, the numbers; for example for the title of a
	 * printed conversation.
	 */
	public String getNameAndNumberForHeader() {
		String numbers = TextUtils.join(", ", mNumbers);
		return hasName() ? mName + " (" + numbers + ")" : numbers;
	}

	public CharSequence getNameAndNumberForDisplay(Context context) {
		String numbers = getNumbersForDisplay(context);
		return hasName() ? mName + " (" + numbers + ")" : numbers;
	}

	public CharSequence getNameOrNumberForDisplay(Context context) {
		return hasName() ? mName : getNumbersForDisplay(context);
	}

	/**
	 * The first number, or null when there is none.
	 */
	public String getNumber() {
		return mNumbers.isEmpty() ? null : mNumbers.get(0);
	}

	/**
	 * Computes the partial match of every number once, ahead of many containsNumber calls.
	 */
	public void preparePartialMatches() {
		HashSet<String> partialMatches = new HashSet<>();
		for (String number : mNumbers) {
			String partialMatch = getPartialMatch(number);
			if (partialMatch != null) {
				partialMatches.add(partialMatch);
			}
		}
		mPartialMatches = partialMatches;
	}

	public void setCount(int count) {
		mCount = count;
	}

	public void setName(String name) {
		mName = name;
	}

	private String getNumbersForDisplay(Context context) {
		String number = getNumber();
		if (number == null || Common.isUnknownNumber(number)) {
			return context.getString(R.string.unknown);
		}

		return TextUtils.join(", ", mNumbers);
	}

	/**
	 * A name set from a contact lookup that found nothing is "(Unknown)".
	 */
	private boolean hasName() {
		return !TextUtils.isEmpty(mName) && !mName.equalsIgnoreCase("(Unknown)");
	}

	/**
	 * The last PARTIAL_MATCH_LENGTH digits of a phone number (all of them for shorter numbers), or
	 * null for addresses that are not phone numbers.
	 */
	private static String getPartialMatch(String number) {
		if (!isPhoneNumber(number)) {
			return null;
		}

		String digits = PhoneNumberUtils.normalizeNumber(number);
		if (digits.startsWith("+")) {
			digits = digits.substring(1);
		}

		return digits.length() > PARTIAL_MATCH_LENGTH
				? digits.substring(digits.length() - PARTIAL_MATCH_LENGTH)
				: digits;
	}

	/**
	 * Digits with separators only: not a group address ("a~b"), e-mail address or alphanumeric
	 * sender.
	 */
	private static boolean isPhoneNumber(String number) {
		if (TextUtils.isEmpty(number)) {
			return false;
		}

		boolean hasDigit = false;
		for (int index = 0; index < number.length(); index++) {
			char c = number.charAt(index);
			if (Character.isLetter(c) || c == '~' || c == '@') {
				return false;
			}
			if (Character.isDigit(c)) {
				hasDigit = true;
			}
		}

		return hasDigit;
	}
}
