/*
 * Builds a plain-text error report when the user presses a dialog button and passes it to
 * RandomUtil.sendEmail. The constructor captures the purchase summary and stack trace. onClick
 * reads the owner's status message lists at click time, so the report holds their contents at that
 * moment.
 */
package com.pelmera;

import android.content.Context;
import android.content.DialogInterface;

import com.pelmera.tools.PhoneAbilities;
import com.pelmera.tools.RandomUtil;

class ErrorReportListener implements DialogInterface.OnClickListener
{
  private final String stackTrace;
  private final String purchaseSummary;
  private final Context context;
  final MainActivity owner;
  
  ErrorReportListener(MainActivity owner, Context context, String purchaseSummary, String stackTrace)
  {
    this.owner = owner;
   this.context = context;
   this.purchaseSummary = purchaseSummary;
   this.stackTrace = stackTrace;
 }
 
 @Override
 public void onClick(DialogInterface dialog, int id)
 {
   String version;
   String statusText = "";
   
   try
   {
     // getPackageInfo throws when the package is not found; the catch puts the exception message
     // where the version goes, so the report is still built and sent.
     version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
   }
   catch (Exception e)
   {
     version = "Exception on retrieving version: "+e.getMessage();
   }
   statusText += "An Error occured in app:\n";
   statusText += owner.appName + " version: " + version;
   
   statusText += "\n\nUsing PurchaseManager:\n";
   statusText += this.purchaseSummary;
   
   statusText += "\n\nStatus Messages (user):\n";
   for (int i=0;i<owner.userStatusMessages.size();i++)
   {
     // Each user entry is labelled with the description of STATUS_MESSAGE, not with a code of its
     // own.
     statusText +=  i+": "+MainActivity.describeStatus(owner, MainActivity.STATUS_MESSAGE) +", "+   owner.userStatusMessages.elementAt(i) +"\n";
   }
   
   statusText += "\n\nStatus Messages (all):\n";
   for (int i=0;i<owner.allStatusMessages.size();i++)
   {
     // statusCodes is read at the same index, so it must hold at least as many entries as
     // allStatusMessages or elementAt throws.
     int statusCode = owner.statusCodes.elementAt(i);
     statusText +=  i+": "+MainActivity.describeStatus(owner, statusCode) +", "+   owner.allStatusMessages.elementAt(i) +"\n";
   }
   
   statusText += "\n\nStacktrace:\n";
   statusText += stackTrace;
   
   PhoneAbilities paa = new PhoneAbilities(owner.logger, 5);
   statusText += "\n\nDebug Device Information:\n";
   statusText += paa.getInfo(-1, true);
   
   RandomUtil.sendEmail(context, "Send Email about Error to developer", "support@developer.example", "Error in app: "+owner.appName, statusText);
   dialog.dismiss();
 }
}
