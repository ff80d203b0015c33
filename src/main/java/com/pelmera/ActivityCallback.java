package com.pelmera;

/** Receives the finished results of the purchase manager. */
public interface ActivityCallback
{
  void onPurchaseResult(int state, PurchaseInfo[] purchases);
}
