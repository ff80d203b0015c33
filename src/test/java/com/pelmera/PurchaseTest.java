/*
 * Runs the purchase manager against the billing stub under Robolectric. One test checks
 * PurchaseItem parsing, one drives buys, refreshes and update() delivery, and one follows an error
 * into the report mail. The manager is built with two product ids and a callback that stores the
 * delivered array, and reset() puts the stub's bought flag and availability back after each test.
 */
package com.pelmera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.pelmera.stubs.BillingService;
import com.pelmera.tools.LogOutput;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The purchase manager on the billing stand-in, and its helpers. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	PurchaseInfo[] delivered;
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * The callback ignores the state and keeps only the last array, so a null after update() shows
	 * that nothing was delivered.
	 */
	final MainActivity manager = new MainActivity(activity, (state, purchases) -> delivered = purchases, new LogOutput("com.pelmera.test"),
			"key", new String[] { "princess_levels1", "princess_levels2" }, new String[0], 1, "Princess Nuriko Demo");

	@After
	public void reset() {
		BillingService.setBought("princess_levels1", false);
		BillingService.setAvailable(true);
	}

	@Test
	public void itemsParseDetailsAndPurchasesAndRefuseAMismatchedId() throws Exception {
		PurchaseItem item = new PurchaseItem(manager, "{\"productId\":\"p1\",\"price\":\"1 EUR\",\"title\":\"One\"}", null, null);
		assertEquals("p1", item.productId);
		assertEquals("1 EUR", item.price);
		// A missing description field reads as an empty string.
		assertEquals("", item.description);
		assertFalse(item.purchased);
		// purchaseState 2 marks the item refunded and not purchased, and the token is still kept.
		item.setupFromPurchase("{\"productId\":\"p1\",\"purchaseState\":2,\"purchaseToken\":\"t\"}", "sig");
		assertTrue(item.refunded);
		assertFalse(item.purchased);
		assertEquals("t", item.purchaseToken);
		PurchaseItem bought = new PurchaseItem(manager, null, "{\"productId\":\"p2\",\"purchaseState\":0}", "sig");
		assertEquals("p2", bought.productId);
		assertTrue(bought.purchased && bought.parsed);
		try {
			// A purchase for another product id must throw instead of overwriting the item.
			item.setupFromPurchase("{\"productId\":\"other\",\"purchaseState\":0}", "sig");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("different productId"));
		}
	}

	@Test
	public void aBuyIsNeverPaidOnlyATestMarksAPackBought() {
		manager.refresh();
		assertFalse(manager.isBillingUnavailable());
		// The stub does not pay this buy, so purchase returns false and logs the not-paid line for
		// the player.
		assertFalse(manager.purchase(activity, "princess_levels1"));
		assertTrue(manager.getLog(true).contains("Southern gardens was not bought: not paid."));
		// The second getLog(true) is empty because the first call moved the read position.
		assertEquals("", manager.getLog(true));
		assertFalse(manager.isPurchased("princess_levels1"));
		manager.update();
		// delivered[0] is princess_levels1 because the manager's map keeps the constructor's
		// order.
		assertEquals(2, delivered.length);
		assertFalse(delivered[0].purchased);
		delivered = null;
		// Without a new refresh, update() has nothing pending.
		manager.update();
		assertNull(delivered);

		BillingService.setBought("princess_levels1", true);
		// onActivityResult refreshes, which picks up the bought flag just set on the stub.
		manager.onActivityResult(1, 0, null);
		assertTrue(manager.isPurchased("princess_levels1"));
		assertFalse(manager.isPurchased("princess_levels2"));
		manager.update();
		assertTrue(delivered[0].purchased);
		assertEquals("Southern gardens", delivered[0].title);

		BillingService.setAvailable(false);
		manager.refresh();
		assertTrue(manager.isBillingUnavailable());
	}

	@Test
	public void anErrorOffersTheReportMail() {
		manager.refresh();
		assertNull(manager.getErrorMessage());
		assertFalse(manager.purchase(activity, "no_such_pack"));
		assertEquals("Purchase error: Unknown product: no_such_pack", manager.getErrorMessage());
		manager.showMessages(activity, "Starting purchase.");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Clicking the positive button runs the report listener, and idling the main looper lets
		// the chooser start.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Error in app: Princess Nuriko Demo", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String report = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(report.contains("no_such_pack"));
		// The report is expected to hold the code's name before the error line and the product
		// summary built by showMessages.
		assertTrue(report.contains("error, Purchase error"));
		assertTrue(report.contains("princess_levels1: not bought"));
	}
}
