/*
 * Copies a PurchaseItem's catalogue fields and its purchased flag into public fields; the item's
 * order, token, signature and other purchase-record data are not carried over.
 */
package com.pelmera;

public class PurchaseInfo
{
  public String productId = null;
  public boolean purchased = false;
  
  public String itemKind = null;
  
  public String type = null;
  public String price = null;
  public String title = null;
  public String description = null;
  
  final MainActivity owner;
  
  PurchaseInfo(MainActivity owner, PurchaseItem detailsObject)
  {
    this.owner = owner;
    
    productId = detailsObject.productId;
    purchased = detailsObject.purchased;
    itemKind = detailsObject.itemKind;
    
    type = detailsObject.type;
    price = detailsObject.price;
    title = detailsObject.title;
    description = detailsObject.description;
  }
}
