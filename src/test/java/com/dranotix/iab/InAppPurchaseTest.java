/*
 * Checks InAppPurchase's purchase, restore and dispose paths against the BillingService purchases
 * map and PurchaseScreen. Each test gets a fresh RSA pair; signed builds purchase JSON signed with
 * its private half, own stores it as already bought, and pay answers the started screen with it.
 * The listeners record the last result code and purchase for assertResult, where 1 is expected for
 * a given item and -1 for a refusal.
 */
package com.dranotix.iab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.util.IabHelper;
import com.android.util.Purchase;
import com.android.vending.billing.BillingService;
import com.android.vending.billing.PurchaseScreen;

import java.security.*;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

	/**
	 * A test may replace this with an unrelated key so that the stored public key rejects its
	 * signatures.
	 */
	PrivateKey signer;
	String key;
	ActivityController<MafActivity> controller;
	MafActivity activity;
	int code;
	Purchase got;
	List<String> restored;

	@Before
	public void setUp() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		signer = keys.getPrivate();
		key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
		// as a fresh start of the game finds them
		BillingService.purchases.clear();
		InAppPurchase.mHelper = null;
		controller = Robolectric.buildActivity(MafActivity.class).setup();
		activity = controller.get();
		InAppPurchase.setResultListener((resultCode, purchase) -> { code = resultCode; got = purchase; });
		InAppPurchase.setRestoreListener(list -> restored = list);
	}

	String[] signed(String sku) throws Exception {
		// The token is token-<sku>, the key own stores under, so consume removes exactly this
		// entry; gem gives token-gem.
		String json = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}";
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(signer);
		s.update(json.getBytes());
		return new String[] { json, Base64.getEncoder().encodeToString(s.sign()) };
	}

	void own(String sku) throws Exception {
		BillingService.purchases.put("token-" + sku, signed(sku));
	}

	// the purchase screen that the purchase flow started answers paid
	void pay(String sku) throws Exception {
		String[] p = signed(sku);
		// The extras carry the names handleActivityResult reads, so the answer passes through the
		// same verification as any paid one.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("INAPP_PURCHASE_DATA", p[0]).putExtra("INAPP_DATA_SIGNATURE", p[1]));
	}

	void assertResult(int resultCode, String sku) {
		assertEquals(resultCode, code);
		assertEquals(sku, got == null ? null : got.getSku());
	}

	@Test
	public void consumablePaidOnPurchaseScreenIsConsumed() throws Exception {
		InAppPurchase.startPurchase(activity, "gem", key);
		own("gem");
		// Owned only after the screen opened, so startPurchase still launched it, yet the consume
		// after pay finds token-gem and empties the map.
		pay("gem");
		assertResult(1, "gem");
		assertTrue(BillingService.purchases.isEmpty());
	}

	@Test
	public void unpaidPurchaseScreenFails() {
		InAppPurchase.startPurchase(activity, "gem", key);
		Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		Activity store = Robolectric.buildActivity(PurchaseScreen.class, screen).setup().get();
		// PurchaseScreen finishes during setup with RESULT_CANCELED, which must reach the listener
		// as -1 with no purchase.
		assertTrue(store.isFinishing());
		shadowOf(activity).receiveResult(screen, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		assertResult(-1, null);
	}

	@Test
	public void ownedConsumableIsConsumedWithoutPurchaseScreen() throws Exception {
		own("gem");
		InAppPurchase.startPurchase(activity, "gem", key);
		// Owning the sku beforehand makes startPurchase give it without opening any screen.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertResult(1, "gem");
		assertTrue(BillingService.purchases.isEmpty());
	}

	@Test
	public void nonConsumableIsGivenWithoutConsume() throws Exception {
		own("non_adfree");
		InAppPurchase.startPurchase(activity, "non_adfree", key);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertResult(1, "non_adfree");
		// non_adfree stays in the map, given without a consume.
		assertEquals(1, BillingService.purchases.size());

		// paid on the purchase screen, and not held by the store: a consume would fail
		InAppPurchase.startPurchase(activity, "non_vip", key);
		pay("non_vip");
		assertResult(1, "non_vip");
	}

	@Test
	public void restoreKeepsOwnedNonConsumables() throws Exception {
		own("non_adfree");
		own("gem");
		InAppPurchase.startRestore(activity, new ArrayList<String>(Arrays.asList("gem", "non_adfree", "non_vip")), key);
		// Of the three listed, only non_adfree is both owned and reported; owned gem and unowned
		// non_vip are left out.
		assertEquals(Arrays.asList("non_adfree"), restored);
	}

	@Test
	public void nullKeyFailsWithoutBilling() {
		// A null key reports -1 through the result listener for restore and purchase alike and
		// leaves no helper behind.
		InAppPurchase.startRestore(activity, new ArrayList<String>(Arrays.asList("non_adfree")), null);
		assertResult(-1, null);
		// Reset so the next assertion proves the purchase itself reported -1.
		code = 0;
		InAppPurchase.startPurchase(activity, "gem", null);
		assertResult(-1, null);
		assertNull(InAppPurchase.mHelper);

		// the failed restore leaves the next purchase a purchase
		InAppPurchase.startPurchase(activity, "gem", key);
		assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
		assertNull(restored);
	}

	@Test
	public void purchaseWithBadSignatureIsRefused() throws Exception {
		// Signatures now come from a second pair, so both the owned purchase and the paid answer
		// fail against the stored key.
		signer = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
		own("non_adfree");
		InAppPurchase.startPurchase(activity, "non_adfree", key);
		assertResult(-1, null);

		// With the map empty the second attempt opens the screen, so the paid path is refused too.
		BillingService.purchases.clear();
		code = 0;
		InAppPurchase.startPurchase(activity, "non_adfree", key);
		pay("non_adfree");
		assertResult(-1, null);
	}

	@Test
	public void destroyDisposesHelper() {
		InAppPurchase.startPurchase(activity, "gem", key);
		IabHelper helper = InAppPurchase.mHelper;
		controller.destroy();
		assertNull(InAppPurchase.mHelper);
		// The old helper no longer takes a result for RC_REQUEST, as dispose dropped its listener.
		assertFalse(helper.handleActivityResult(InAppPurchase.RC_REQUEST, Activity.RESULT_CANCELED, null));
	}
}
