/*
 * Holds a contact's numbers plus the CallDetail of its most recent call, and orders contacts so
 * that the most recently called come first.
 */
package com.mirazo.SMSBackupRestore.models;

import androidx.annotation.NonNull;

public class CallContactNumbers extends ContactNumbers implements Comparable<CallContactNumbers> {

  public static final String BundleName = "CallContactNumbers";
  private static final long serialVersionUID = 341408491955877383L;
  private CallDetail mLastCallDetail;

  public CallContactNumbers() {
  }

  public CallContactNumbers(String name, String comparisonName, int count, CallDetail lastCallDetail) {
    super(name, comparisonName, count);
    mLastCallDetail = lastCallDetail;
  }

  public void addNumber(String number) {
    // Adds the number with a count of 0 through the two-argument overload.
    addNumber(number, 0);
  }

  public void addNumber(String number, int count, CallDetail lastCallDetail) {
    addNumber(number, count);
    // Keeps whichever detail has the later date, and on a tie the existing one stays. The current
    // detail must be non-null.
    if (mLastCallDetail.getDate() < lastCallDetail.getDate()) {
      mLastCallDetail = lastCallDetail;
    }
  }

  @Override
  public int compareTo(@NonNull CallContactNumbers another) {
    // The operands are reversed, which puts the newest date first. Equal dates fall back to the
    // comparison names, also in reverse order, so "b" sorts before "a".
    int compare = another.getLastCallDetail().getDate().compareTo(this.getLastCallDetail().getDate());
    if (compare == 0) {
      return another.getComparisonName().compareTo(this.getComparisonName());
    } else {
      return compare;
    }
  }

  public CallDetail getLastCallDetail() {
    return mLastCallDetail;
  }

  public void setLastCallDetail(CallDetail callDetail) {
    mLastCallDetail = callDetail;
  }

}
