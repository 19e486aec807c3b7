/*
 * Checks the paid side of the app: donating when billing is unsupported, how a delivered purchase
 * hides ads and unlocks features, the purchase database's rule that only purchased orders count,
 * and backup export and import. buy() from AppTestBase delivers a purchase, and
 * FindMyCarPurchaseObserver.showAds reads the resulting state. Export writes one .fmcbak text file
 * into the public folder, with a pos line for each place and a bin line for each photo. Import
 * reads that file back and restores places, binary rows and photo files.
 */
package com.zalvodor.android.findmycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdView;
import com.zalvodor.android.findmycar.pay.Consts;
import com.zalvodor.android.findmycar.pay.FindMyCarPurchaseObserver;
import com.zalvodor.android.findmycar.pay.PurchaseDatabase;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

public class PayTest extends AppTestBase {

	@Test
	public void donateSaysBillingIsNotSupported() {
		FindMyCarActivity main = startApp();
		main.main2.findViewById(R.id.but3).performClick();
		// Billing is reported unsupported here, so buying ends in that error and ads remain on.
		assertEquals(app.getString(R.string.dialog_text_donate), dialogText());
		press(R.id.but, null);
		assertEquals(app.getString(R.string.dialog_error_billing_not_suported_buying), dialogText());
		assertTrue(FindMyCarPurchaseObserver.showAds(main));
	}

	@Test
	public void aDeliveredPurchaseRemovesTheAds() {
		FindMyCarActivity main = startApp();
		// The banner is the first child of adViewLayout. Before any purchase it is visible, the
		// donate button but3 is shown and but6 is hidden.
		ViewGroup ads = (ViewGroup) main.main1.findViewById(R.id.adViewLayout);
		assertTrue(ads.getChildAt(0) instanceof AdView);
		assertEquals(View.VISIBLE, ads.getVisibility());
		assertEquals(View.VISIBLE, main.main2.findViewById(R.id.but3).getVisibility());
		assertEquals(View.GONE, main.main2.findViewById(R.id.but6).getVisibility());

		// After the purchase these three views flip.
		buy();
		assertFalse(FindMyCarPurchaseObserver.showAds(main));
		assertEquals(View.GONE, ads.getVisibility());
		assertEquals(View.GONE, main.main2.findViewById(R.id.but3).getVisibility());
		assertEquals(View.VISIBLE, main.main2.findViewById(R.id.but6).getVisibility());
	}

	@Test
	public void onlyPurchasedOrdersCount() {
		startApp();
		PurchaseDatabase db = new PurchaseDatabase(app);
		db.updatePurchase("order1", "donation_findmycar_099", Consts.PurchaseState.PURCHASED, 1, null);
		assertTrue(db.hasPurchasedAnyItem());
		// Updating the same order id replaces its state rather than adding a row, so after the
		// refund no purchased item remains.
		db.updatePurchase("order1", "donation_findmycar_099", Consts.PurchaseState.REFUNDED, 2, null);
		assertFalse(db.hasPurchasedAnyItem());
		db.close();
	}

	/**
	 * Opens the backup dialog from the second page and presses but to export or but2 to import.
	 */
	private void backup(FindMyCarActivity main, int button) {
		main.main2.findViewById(R.id.but5).performClick();
		press(button, null);
	}

	@Test
	public void backupIsOnlyForSupporters() {
		FindMyCarActivity main = startApp();
		// Export and import are both refused before any purchase.
		backup(main, R.id.but);
		assertEquals(app.getString(R.string.dialog_feature_only_for_supporters), dialogText());
		backup(main, R.id.but2);
		assertEquals(app.getString(R.string.dialog_feature_only_for_supporters), dialogText());
	}

	@Test
	public void exportWritesPlacesAndPhotosThatImportRestores() throws Exception {
		FindMyCarActivity main = startApp();
		buy();
		// The semicolon in the name would clash with the semicolon-separated line; the expected
		// pos line shows export writing it as a comma.
		DatabaseAdapter.GPSPos car = store("Car; blue", 48.1, 16.2, 1000);
		store("Hotel", 47.5, 9.75, 2000);
		// The photo file sits in the external folder under the name the binary row keeps in pfad.
		File photo = new File(DatabaseAdapter.getExternalFolder(), "foto_1000.jpg");
		byte[] jpeg = jpeg();
		Files.write(photo.toPath(), jpeg);
		DatabaseAdapter db = new DatabaseAdapter(app).open();
		DatabaseAdapter.Binary bin = new DatabaseAdapter.Binary();
		bin.gpspos = car.id;
		bin.pfad = photo.getName();
		db.addBinary(bin);
		db.close();

		backup(main, R.id.but);
		waitForDialog(R.string.dialog_export_success);
		File[] files = DatabaseAdapter.getExternalFolderPublic().listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".fmcbak"));
		// Three lines: one pos line for each of the two places, then the bin line for the photo
		// last.
		List<String> lines = Files.readAllLines(files[0].toPath());
		assertEquals(3, lines.size());
		assertTrue(lines.contains("pos;1000;1000;" + car.latitude + ";" + car.longitude + ";Car, blue;0"));
		assertTrue(lines.get(2).startsWith("bin;" + bin.id + ";1000;"));

		// Deleting the places also deletes the photo file, so import must restore the rows and the
		// jpeg from the backup alone.
		DatabaseAdapter.deleteGPSPos(1000);
		DatabaseAdapter.deleteGPSPos(2000);
		assertFalse(photo.exists());
		backup(main, R.id.but2);
		waitForDialog(R.string.dialog_import_select_file);
		// The import dialog lists backup files by name; the one just exported is chosen.
		choose(files[0].getName());
		waitForDialog(R.string.dialog_import_success);
		assertEquals(car.latitude, place("Car, blue").latitude);
		assertNotNull(place("Hotel"));
		db.open();
		// The restored binary keeps its file name and is linked again to place 1000.
		assertEquals("foto_1000.jpg", db.getBinaryByGPSId(1000).pfad);
		db.close();
		assertTrue(photo.exists());
	}

	/**
	 * Encodes a blank 4 x 3 bitmap as JPEG so the photo file holds real image bytes.
	 */
	private static byte[] jpeg() throws Exception {
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 3, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	@Test
	public void anExportThatCannotWriteShowsTheError() throws Exception {
		FindMyCarActivity main = startApp();
		buy();
		store("Car", 48.1, 16.2, 1000);
		File folder = DatabaseAdapter.getExternalFolderPublic();
		// Replacing the public folder with a plain file of the same name leaves export no folder
		// to write its backup into.
		folder.delete();
		new FileOutputStream(folder).close();
		backup(main, R.id.but);
		waitForDialog(R.string.dialog_export_error);
	}
}
