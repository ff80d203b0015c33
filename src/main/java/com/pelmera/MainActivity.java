/*
 * Keeps one PurchaseItem per product id, fills the items from the billing service on refresh(),
 * and lets purchase() start a buy that refreshes again when paid. Each refresh sets resultPending,
 * and update() later turns the items into PurchaseInfo objects for the callback once per pending
 * refresh. Every status goes through addStatus into two logs; getLog and showMessages each keep
 * their own read position, so each reader gets a line once. An error stored by fail() stays until
 * a successful refresh clears it, and showMessages offers a report for it.
 */
package com.pelmera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.pelmera.stubs.BillingService;
import com.pelmera.tools.LogOutput;

import java.util.LinkedHashMap;
import java.util.Vector;

import org.json.JSONObject;

/**
 * The in-app purchase manager: asks the billing service for the products and the purchases,
 * starts buys, keeps a status log and hands finished results to its callback on the next update.
 */
public class MainActivity
{
  /**
   * These codes are both the state handed to the callback and the code stored with each status
   * line; describeStatus turns them into words.
   */
  static final int STATUS_OK = 0, STATUS_NOT_PAID = 1, STATUS_ERROR = 2, STATUS_MESSAGE = 3, STATUS_UNAVAILABLE = 4;

  final Activity parent;
  final ActivityCallback callback;
  final LogOutput logger;
  final String appName;
  final String billingData; // the store's key, handed on unread
  final String[] productIds;
  /**
   * userStatusMessages holds only lines meant for the player, while allStatusMessages and
   * statusCodes grow together, so index i in both belongs to the same status.
   */
  final Vector<String> userStatusMessages = new Vector<String>();
  final Vector<String> allStatusMessages = new Vector<String>();
  final Vector<Integer> statusCodes = new Vector<Integer>();
  /**
   * A LinkedHashMap keeps the constructor's order, so update() and showMessages list products in
   * productIds order, and ids first seen in a purchase come after them.
   */
  private final LinkedHashMap<String, PurchaseItem> items = new LinkedHashMap<String, PurchaseItem>();
  private boolean billingUnavailable = false;
  private String errorMessage = null;
  private String errorTrace = "";
  private boolean resultPending = false;
  private int state = STATUS_OK;
  /**
   * These are read positions into the logs, userLogged and allLogged for getLog and userShown for
   * showMessages; they only grow.
   */
  private int userLogged = 0, allLogged = 0, userShown = 0;

  public MainActivity(Activity parent, ActivityCallback callback, LogOutput logger, String billingData, String[] productIds, String[] payloads, int maxLevels, String appName)
  {
    this.parent = parent;
    this.callback = callback;
    this.logger = logger;
    this.billingData = billingData;
    this.productIds = productIds;
    this.appName = appName;
    // Every id gets an item here, so isPurchased and purchase know the product before any refresh.
    for (String id : productIds)
      items.put(id, new PurchaseItem(this, id));
  }

  /**
   * An unknown code falls back to "status " plus the number, e.g. 7 gives "status 7".
   */
  static String describeStatus(MainActivity owner, int code)
  {
    switch (code)
    {
      case STATUS_OK: return "ok";
      case STATUS_NOT_PAID: return "not bought";
      case STATUS_ERROR: return "error";
      case STATUS_MESSAGE: return "message";
      case STATUS_UNAVAILABLE: return "billing unavailable";
      default: return "status " + code;
    }
  }

  /**
   * Every status lands in the full log with its code, and forUser adds it to the player's log too.
   */
  private void addStatus(int code, String message, boolean forUser)
  {
    allStatusMessages.add(message);
    statusCodes.add(code);
    if (forUser) userStatusMessages.add(message);
    logger.log(2, "PurchaseManager " + describeStatus(this, code) + ": " + message);
  }

  /**
   * errorTrace keeps the stack trace for the report dialog, and the error line always goes to the
   * player's log.
   */
  private void fail(Exception e)
  {
    state = STATUS_ERROR;
    errorMessage = "Purchase error: " + e.getMessage();
    errorTrace = Log.getStackTraceString(e);
    addStatus(STATUS_ERROR, errorMessage, true);
  }

  /** Asks the billing service for the product details and the purchases. */
  public void refresh()
  {
    // This is set even when billing is unavailable or the refresh fails, so the next update()
    // still delivers the state.
    resultPending = true;
    billingUnavailable = !BillingService.isAvailable();
    if (billingUnavailable)
    {
      state = STATUS_UNAVAILABLE;
      addStatus(STATUS_UNAVAILABLE, "In-app billing is not available.", true);
      return;
    }
    try
    {
      // Null details are skipped, and a valid entry replaces the item that has the same productId.
      for (String details : BillingService.getProductDetails(productIds))
        if (details != null)
        {
          PurchaseItem item = new PurchaseItem(this, details, null, null);
          items.put(item.productId, item);
        }
      // Each purchase is a pair: purchase[0] is the purchase JSON and purchase[1] goes along with
      // it into the item.
      String[][] purchases = BillingService.getPurchases(parent.getPackageName());
      for (String[] purchase : purchases)
      {
        // optString gives "" when the field is missing, and a purchase whose id was never listed
        // still gets an item built from the purchase alone.
        String id = new JSONObject(purchase[0]).optString("productId");
        PurchaseItem item = items.get(id);
        if (item == null) items.put(id, new PurchaseItem(this, null, purchase[0], purchase[1]));
        else item.setupFromPurchase(purchase[0], purchase[1]);
      }
      // This is reached only when every entry was read; any exception goes to fail() and leaves
      // errorMessage set.
      state = STATUS_OK;
      errorMessage = null;
      // For example, two products and one purchase log "2 products, 1 bought." to the full log
      // only.
      addStatus(STATUS_OK, items.size() + " products, " + purchases.length + " bought.", false);
    }
    catch (Exception e)
    {
      fail(e);
    }
  }

  public boolean isPurchased(String productId)
  {
    PurchaseItem item = items.get(productId);
    return item != null && item.purchased;
  }

  public boolean isBillingUnavailable()
  {
    return billingUnavailable;
  }

  /** The last error, or null when there is none. */
  public String getErrorMessage()
  {
    return errorMessage;
  }

  /** Starts a buy; true only when the product was paid for at once. */
  public boolean purchase(Activity activity, String productId)
  {
    PurchaseItem item = items.get(productId);
    if (item == null)
    {
      // An unknown id counts as an error, so it sets state and errorMessage and shows up in the
      // report dialog.
      fail(new Exception("Unknown product: " + productId));
      return false;
    }
    int result = BillingService.buy(productId);
    // A paid buy refreshes at once so isPurchased sees it; every other result returns false.
    if (result == BillingService.RESULT_OK)
    {
      addStatus(STATUS_OK, "Bought " + item.title + ".", true);
      refresh();
      return true;
    }
    if (result == BillingService.RESULT_UNAVAILABLE)
    {
      billingUnavailable = true;
      addStatus(STATUS_UNAVAILABLE, "In-app billing is not available.", true);
    }
    else addStatus(STATUS_NOT_PAID, item.title + " was not bought: not paid.", true);
    return false;
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The request and result codes only go into the log, and the refresh reads the purchases from
    // the service again.
    addStatus(STATUS_MESSAGE, "Billing answered " + resultCode + " to request " + requestCode + ".", false);
    refresh();
  }

  /** Hands a finished refresh to the callback, once. */
  public void update()
  {
    if (resultPending)
    {
      // The flag is cleared before the callback runs, so a second update() without a refresh
      // delivers nothing.
      resultPending = false;
      PurchaseInfo[] infos = new PurchaseInfo[items.size()];
      int i = 0;
      for (PurchaseItem item : items.values())
        infos[i++] = new PurchaseInfo(this, item);
      callback.onPurchaseResult(state, infos);
    }
  }

  /** The status lines added since the last call, the player's only or all. */
  public String getLog(boolean userOnly)
  {
    Vector<String> lines = userOnly ? userStatusMessages : allStatusMessages;
    String text = "";
    // Reading starts where the previous call for the same log stopped, and no new lines give an
    // empty string.
    for (int i = userOnly ? userLogged : allLogged; i < lines.size(); i++)
      text += lines.elementAt(i) + "\n";
    if (userOnly) userLogged = lines.size();
    else allLogged = lines.size();
    return text;
  }

  /** Shows the player's new status lines under text and, after an error, offers the report. */
  public void showMessages(Context context, String text)
  {
    String news = "";
    // userShown is separate from userLogged, so getLog(true) and showMessages each see every
    // player line once.
    for (; userShown < userStatusMessages.size(); userShown++)
      news += "\n" + userStatusMessages.elementAt(userShown);
    if (news.length() > 0)
      Toast.makeText(context, text + news, Toast.LENGTH_LONG).show();
    // The dialog appears on every call while errorMessage is set, not only for new errors; the
    // summary marks each product bought or not bought.
    if (errorMessage != null)
    {
      String summary = "";
      for (PurchaseItem item : items.values())
        summary += item.productId + ": " + (item.purchased ? "bought" : "not bought") + "\n";
      new AlertDialog.Builder(context).setTitle(appName).setMessage(errorMessage)
          .setPositiveButton("Send error report", new ErrorReportListener(this, context, summary, errorTrace))
          .setNegativeButton("Close", null).show();
    }
  }
}
