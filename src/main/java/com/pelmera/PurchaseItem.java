/*
 * Holds one in-app product and, once a purchase record is applied, its purchase state. One
 * constructor makes a placeholder from a product id. The other parses a product-details JSON and
 * then, if one is given, a purchase JSON through setupFromPurchase, which can also be called later
 * on an existing item.
 */
package com.pelmera;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseItem
{
  String productId = null;
  boolean parsed = false;
  String originalSignature = null;
  int responseCode = -1;
  
  String itemKind = null;
  
  String type = null;
  String price = "0";
  String title = null;
  String description = "";
  
  String originalJson = null;
  
  String orderId = null;
  String packageName = null;
  long purchaseTime = -1; 
  
  Date purchaseDate = null;
  int purchaseState = -1;
  boolean purchased = false, canceled = false, refunded = false;
  String developerPayload = null;
  String purchaseToken = null;
  String signature = null;
  String purchaseJson = null;
  
  final MainActivity owner;
  
  PurchaseItem(MainActivity owner, String productId)
  {
    this.owner = owner;
    
    this.productId = productId;
    // With no details, the id stands in for both title and description, and the price is "0".
    title = productId;
    description = productId;
    price = "0";
  }
  
  PurchaseItem(MainActivity owner, String originalJson, String purchase_JSON, String purchase_signature) throws JSONException
  {
    this.owner = owner;
    itemKind = "inapp";
    
    if (originalJson != null)
    {
      this.originalJson = originalJson;
      JSONObject parsedData = new JSONObject(originalJson);
      
      // optString gives an empty string for a missing key, so absent fields become "" rather than
      // null; a missing productId then makes setupFromPurchase reject any purchase that carries a
      // non-empty id.
      productId = parsedData.optString("productId");
      type = parsedData.optString("type");
      price = parsedData.optString("price");
      title = parsedData.optString("title");
      description = parsedData.optString("description");
    }
    
    if (purchase_JSON != null)
      setupFromPurchase(purchase_JSON, purchase_signature);
  }
  
  public void setupFromPurchase(String purchase_JSON, String purchase_signature)
  {
    try
    {
      if (purchase_JSON == null) throw new Exception("PurchaseItem.setupFromPurchase(): Received purchase_JSON is null!");
      this.purchaseJson = purchase_JSON;
      JSONObject parsedData = new JSONObject(this.purchaseJson); 
      
      orderId = parsedData.optString("orderId");
      packageName = parsedData.optString("packageName");
      purchaseTime = parsedData.optLong("purchaseTime");
      purchaseDate = new Date(purchaseTime);
      purchaseState = parsedData.optInt("purchaseState");
      developerPayload = parsedData.optString("developerPayload");
      // Reads "token" first, falls back to "purchaseToken", and gives an empty string if neither
      // is present.
      purchaseToken = parsedData.optString("token", parsedData.optString("purchaseToken"));
      signature = purchase_signature;
      
      String product_ID = parsedData.optString("productId");
      // An item built without product details adopts the purchase's id; otherwise the ids must
      // match exactly, or the method throws before parsed is set.
      if (productId == null) productId = product_ID;
      else if (product_ID.compareTo(productId) != 0) throw new Exception( "PurchaseItem.setupFromPurchase(): Received purchase_JSON has different productId: " +product_ID+" <=> "+productId);

      // Only states 0, 1 and 2 set a flag; any other value leaves all three false.
      purchased = (purchaseState == 0);
      canceled = (purchaseState == 1);
      refunded = (purchaseState == 2);
      
      parsed = true;
    }
    catch (Throwable e)
    {
      // The original JSONException or Exception reaches the caller unchanged, even though this
      // method declares no checked exception.
      throw sneakyThrow(e);
    }
  }
  
  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to T is erased at runtime, so nothing is wrapped; the RuntimeException return type
    // only lets callers write throw in front of the call.
    throw (T) thrown;
  }
  
}
