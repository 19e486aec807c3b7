/*
 * Stores parked-car positions and their photo records in two SQLite tables, and writes them to or
 * reads them back from a text backup file on external storage. GPSPos and Binary are plain row
 * objects that the add methods turn into column values and the convertCursor methods build back
 * from query results. Instance methods need open() before any query and close() afterwards; most
 * static helpers build an adapter on the current activity and wrap one operation in that
 * open/close pair. Each query stores its cursor in one shared field, and the converter that reads
 * the cursor also closes it. Photos are files in a dot-prefixed app folder, named in a binary
 * row's path column, so deletes remove the files before the rows.
 */
package com.zalvodor.android.findmycar;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.zalvodor.android.findmycar.pay.Base64;
import com.google.android.maps.GeoPoint;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

public class DatabaseAdapter {
	
	
	/**
	 * One row of the position table; coordinates are kept as integer microdegrees, so 48.137154
	 * degrees is stored as 48137154.
	 */
	public static class GPSPos
	{
		/**
		 * Defaults to the creation time in milliseconds, so a new object already has an id above
		 * zero; addGPSPos then tries an update first and inserts under this id when no row has it.
		 */
		public long id = System.currentTimeMillis();
		public String name;
		public int latitude,longitude,altitude;
		public long zeit;
		public int haspic;
		
		public GeoPoint getGeoPoint(){
			return new GeoPoint(latitude,longitude);
		}
		/**
		 * Divides the microdegree integers by 1000000 to get decimal degrees; altitude is not
		 * copied into the returned Location.
		 */
		public Location getLocation(){
			Location l = new Location("Location");
			l.setLatitude(((double)latitude/1000000));
			l.setLongitude(((double)longitude/1000000));
			return l;
		}
		/**
		 * The (int) cast truncates toward zero, so 48.1371549 becomes 48137154 and precision below
		 * a microdegree is lost.
		 */
		public void setLocation(Location l){
			this.latitude = (int) (l.getLatitude()*1E6);
			this.longitude = (int) (l.getLongitude()*1E6);
		}
		public void setLocation(double lat,double lon){
			this.latitude = (int) (lat*1E6);
			this.longitude = (int) (lon*1E6);
		}
		public void setGeoPoint(GeoPoint l){
			this.latitude = l.getLatitudeE6();
			this.longitude = l.getLongitudeE6();
		}
		/** Takes the last GPS fix, and its altitude when a location is known; without a fix nothing changes. */
		public void setToLastFix(){
			GeoPoint geo = HelperGPS.lastGeoPoint;
			if(geo!=null){
				setGeoPoint(geo);
				Location loc = HelperGPS.getLocation();
				if(loc!=null)
					altitude = (int) loc.getAltitude();
			}
		}
		
	}
	
	/**
	 * One row of the binary table, tied to a position through gpspos; pfad holds an image file
	 * name relative to getExternalFolder().
	 */
	public static class Binary
	{
		/**
		 * Defaults to the creation time, like GPSPos.id, so addBinary also receives a positive id
		 * unless one is set.
		 */
		public long id = System.currentTimeMillis();
		public long gpspos;
		public long zeit;
		public byte[] data = new byte[0];
		public int art;	
		public String pfad;
	}
	

	
	/**
	 * Finds the position whose name equals the localized default parking name exactly and returns
	 * the first match, or null when there is none.
	 */
	public static GPSPos getDefaultParkingPos(){
		DatabaseAdapter db = new DatabaseAdapter(UI.activity);
		db.open();
		String name = UI.activity.getResources().getString(R.string.default_parking_position_name);
		db.cursor = db.db.query(db.DATABASE_TABLE_POS, null,"name = ?", new String[]{name}, null, null, null);
		ArrayList<GPSPos> positions = db.convertCursorToGPSPos(db.cursor);
		GPSPos pos = null;
		if(positions.size()>0){ //found marked parking position
			pos =  positions.get(0);
		}
		db.close();
		return pos;
	}
	/**
	 * Moves the default parking entry to the current fix and time when it exists, keeping its id
	 * so addGPSPos updates that row; otherwise it creates a new entry under the default name.
	 */
	public static long overwriteDefaultParkingPosition(){
		long id = -1;
		GPSPos pos = DatabaseAdapter.getDefaultParkingPos();
		if(pos!=null){ //found marked parking position
			 DatabaseAdapter db = new DatabaseAdapter(UI.activity);
			 db.open();
			 pos.zeit = System.currentTimeMillis();
			 // Without a last fix setToLastFix changes nothing, so the row keeps its old
			 // coordinates and only the time is updated.
			 pos.setToLastFix();
			 id = db.addGPSPos(pos);
			 db.close();
		}else //NO! Position found -> mark new position as default parking position
		{
			id = DatabaseAdapter.addGPS(UI.activity.getResources().getString(R.string.default_parking_position_name));
		}
		return id;
	}
	
	/**
	 * The name is wrapped in % wildcards, so this reports any position whose name contains the
	 * text; "Car" also matches "My Car 2".
	 */
	public static boolean gpsNameExists(String name){
		 DatabaseAdapter db = new DatabaseAdapter(UI.activity);
		 db.open();
		 boolean hasit = false;
		 db.cursor = db.db.query(db.DATABASE_TABLE_POS, null,"name like ?", new String[]{"%"+name+"%"}, null, null, null);
		ArrayList<GPSPos> positions = db.convertCursorToGPSPos(db.cursor);
		
		if(positions.size()>0) //found position with matching name
			hasit = true;
		db.close();
		
		return hasit;
	}
	
	/**
	 * Creates a position at the last fix under the given name; if no fix exists yet it is stored
	 * with coordinates and altitude of 0.
	 */
	public static long addGPS(String name){
		 DatabaseAdapter db = new DatabaseAdapter(UI.activity);
		 db.open();
		 GPSPos gps = new GPSPos();
		 gps.setToLastFix();
		 gps.name = name;
		 gps.zeit = System.currentTimeMillis();
		 gps.haspic = 0;
		 
		 long id = db. addGPSPos(gps);
		 db.close();
		
		return id;
	}
	
	
	/**
	 * Goes through addGPSPos, so a GPSPos whose id has no row is inserted rather than rejected.
	 */
	public static long updateGPS(GPSPos gps){
		 DatabaseAdapter db = new DatabaseAdapter(UI.activity);
		 db.open();
		 
		 long id = db.addGPSPos(gps);
		 db.close();
		
		return id;
	}
	
	
	/**
	 * Ids of 0 or below are ignored; otherwise the position row goes first, then its binary rows
	 * together with their image files.
	 */
	public static void deleteGPSPos(long id){
		if(id>0){
			 DatabaseAdapter db = new DatabaseAdapter(UI.activity);
			 db.open();
			 db.deleteGPSPosById(id);
			 db.deleteBinaryByGPSPosId(id);
			 db.close();
		}
				
	}
	/**
	 * Returns every position in the order chosen by the sortlist setting in getAllGPSPos.
	 */
	public static ArrayList<GPSPos> getGPSArray(){
		 DatabaseAdapter db = new DatabaseAdapter(UI.activity);
		 db.open();
		 ArrayList<GPSPos> liste = db.getAllGPSPos();
		 db.close();
		return liste;
	}
	
	public static GPSPos getGPS(long id){
		 DatabaseAdapter db = new DatabaseAdapter(UI.activity);
		 db.open();
		 GPSPos liste = db.getGPSPosById(id);
		 db.close();
		return liste;
	}
	
	
	
	


	/**
	 * Shared by every query method: each overwrites it and hands it to a converter, which closes
	 * it, so no cursor stays open between calls.
	 */
	private Cursor cursor;


	// Datenbank
	private static final String DATABASE_TABLE_BINARY = "gpsbinary";
	private static final String DATABASE_TABLE_POS = "gpspos";
	private Context context;
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	

	/**
	 * Row id column shared by both tables; KEY_GPSPOS_ID is the binary table's link to a position
	 * row.
	 */
	private static final String KEY_ROWID = "_id";
	private static final String KEY_GPSPOS_ID = "gpspos";
	private static final String KEY_BINARY_DATA = "data";
	private static final String KEY_BINARY_ART = "art";
	private static final String KEY_BINARY_ZEIT = "zeit";
	private static final String KEY_BINARY_PFAD = "pfad";
	
	private static final String KEY_GPSPOS_NAME = "name";
	private static final String KEY_GPSPOS_LATITUDE = "latitude";
	private static final String KEY_GPSPOS_LONGITUDE = "longitude";
	private static final String KEY_GPSPOS_ZEIT = "zeit";
	private static final String KEY_GPSPOS_HASPIC = "haspic";
	private static final String KEY_GPSPOS_ALTITUDE = "altitude";

	/**
	 * Konstruktor
	 */
	public DatabaseAdapter(Context context) {
		// Only the context is kept here; the helper and database handle are created in open().
		this.context = context;
	}

	/**
	 * Open
	 */
	public DatabaseAdapter open() throws SQLException {
		// Throws SQLException if the database could neither be opened nor
		// created
		dbHelper = new DatabaseHelper(context);
		// Must run before any instance query or write, since db stays null until then; close()
		// also needs dbHelper from here.
		db = dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Close
	 */
	public synchronized void close() {
		// Closing the helper also closes the database handle from open(), so a closed adapter
		// needs open() again before reuse.
		dbHelper.close();
	}

	
	/**
	 * speichert ein Binary in die Datenbank
	 */
	public long addBinary(Binary gpsbin) {
		// Erzeuge "key - value" - Paare fuer die Datenbank
		ContentValues values = new ContentValues();
		// Including the id means an insert keeps the object's id as the row id instead of letting
		// SQLite assign one.
		if(gpsbin.id>0) values.put(KEY_ROWID, gpsbin.id);
		values.put(KEY_GPSPOS_ID, gpsbin.gpspos);
		values.put(KEY_BINARY_ART, gpsbin.art);
		values.put(KEY_BINARY_DATA, gpsbin.data);
		values.put(KEY_BINARY_ZEIT, gpsbin.zeit);
		values.put(KEY_BINARY_PFAD, gpsbin.pfad);
		
		// Versuche zu update
		long id = db.update(DATABASE_TABLE_BINARY, values, KEY_ROWID +" = "+gpsbin.id , null);
		if (id == 0)// Evtl. noch kein Eintrag in der Datenbank, insert
			id = db.insert(DATABASE_TABLE_BINARY, null, values);
		return id;
	}
	
	/**
	 * speichert eine GPS-Position in die Datenbank
	 */
	public long addGPSPos(GPSPos gpspos) {
		// Erzeuge "key - value" - Paare fuer die Datenbank
		ContentValues values = new ContentValues();
		// The explicit _id lets a backup import restore rows under their exported ids, so imported
		// binary rows still point at the right position.
		if(gpspos.id>0) values.put(KEY_ROWID, gpspos.id);
		values.put(KEY_GPSPOS_NAME, gpspos.name);
		
		values.put(KEY_GPSPOS_LATITUDE, gpspos.latitude);
		values.put(KEY_GPSPOS_LONGITUDE, gpspos.longitude);
		values.put(KEY_GPSPOS_ZEIT, gpspos.zeit);
		values.put(KEY_GPSPOS_HASPIC, gpspos.haspic);
		values.put(KEY_GPSPOS_ALTITUDE, gpspos.altitude);
		
		
		// Versuche zu update
		long id;
		// The id is returned only when the update changed a row; 0 signals a missing row so the
		// insert below runs.
		if(gpspos.id>0)
			id = db.update(DATABASE_TABLE_POS, values, KEY_ROWID +" = "+gpspos.id , null) > 0 ? gpspos.id : 0;
		else
			id = 0;
		// The result is the new row id from insert, which is -1 when the insert fails.
		if (id == 0)// Evtl. noch kein Eintrag in der Datenbank, insert
			id = db.insert(DATABASE_TABLE_POS, null, values);
		
		return id;
	}
	
	
	
	
	/**
	 * Reads columns by position, so the binary table's column order must be _id, gpspos, data,
	 * art, zeit, pfad; an empty cursor gives an empty list.
	 */
	public ArrayList<Binary> convertCursorToBinary(Cursor cursor) {
		cursor.moveToFirst();
		ArrayList<Binary> binaries = new ArrayList<Binary>();
		for (int i = 0; i < cursor.getCount(); i++) {
			// Ein Binary der ArrayList hinzufuegen
			Binary s = new Binary();

			s.id = cursor.getLong(0);
			s.gpspos = cursor.getLong(1);
			s.data = cursor.getBlob(2);
			s.art = cursor.getInt(3);
			s.zeit = cursor.getLong(4);
			s.pfad = cursor.getString(5);
			binaries.add(s);

			cursor.moveToNext();
		}
		
		// The cursor is closed here, so callers must not use it after conversion.
		cursor.close();
		return binaries;
	}

	/**
	 * Reads columns by position, so the position table's column order must be _id, name, latitude,
	 * longitude, zeit, haspic, altitude.
	 */
	public ArrayList<GPSPos> convertCursorToGPSPos(Cursor cursor) {
		cursor.moveToFirst();
		ArrayList<GPSPos> positions = new ArrayList<GPSPos>();
		for (int i = 0; i < cursor.getCount(); i++) {
			// Eine GPS-Position der ArrayList hinzufuegen
			GPSPos s = new GPSPos();

			s.id = cursor.getLong(0);
			s.name = cursor.getString(1);
			s.latitude = cursor.getInt(2);
			s.longitude = cursor.getInt(3);
			s.zeit = cursor.getLong(4);
			s.haspic = cursor.getInt(5);
			s.altitude = cursor.getInt(6);
			positions.add(s);

			cursor.moveToNext();
		}
		
		cursor.close();
		return positions;
	}

	/**
	 * Liefert alle GPS-Positionen
	 * 
	 * @return ArrayList<GPSPos>
	 */
	public ArrayList<GPSPos> getAllGPSPos() {
		// Newest first, with names compared case-insensitively as a tie-break; a sortlist value of
		// 2 swaps the keys to sort by name first, and a setting that is not a number makes
		// parseInt throw.
		String sorttype = "zeit DESC,LOWER("+KEY_GPSPOS_NAME+") ASC";
		if(Integer.parseInt(HelperGPS.settings.getString("sortlist", "1"))==2)
			sorttype = "LOWER("+KEY_GPSPOS_NAME+") ASC,zeit DESC";
		
		cursor = db.query(DATABASE_TABLE_POS, null , null, null, null, null,sorttype);
		return convertCursorToGPSPos(cursor);
	}

	
	
	/**
	 * Liefert eine GPS-Position nach Id
	 * 
	 * @return GPSPos oder null
	 */
	public GPSPos getGPSPosById(long iid) {
		// Returns null when no row has the id; ids are unique, so at most one row comes back.
		cursor = db.query(DATABASE_TABLE_POS, null, KEY_ROWID + " = "+iid, null, null, null,
				null);
		ArrayList<GPSPos> positions = convertCursorToGPSPos(cursor);
		if(positions.size()>0)
			return positions.get(0);
		else
			return null;
	}
	
	/**
	 * loescht eine GPS-Position
	 */
	public boolean deleteGPSPosById(long id) {
		// Removes only the position row; the static deleteGPSPos also clears its binaries and
		// image files.
		return db.delete(DATABASE_TABLE_POS, KEY_ROWID+" = "+id, null) > 0;
	}
	
	
	
	
	
	/**
	 * Liefert alle Binaries einer GPS-Position nach Zeit sortiert
	 * 
	 * @return ArrayList<Binary>
	 */
	public ArrayList<Binary> getAllBinariesForGPSPos(long iid) {
		// Ordered by time ascending, oldest attachment first.
		cursor = db.query(DATABASE_TABLE_BINARY, null, KEY_GPSPOS_ID + " = "+iid, null, null, null,
					"zeit ASC");
		return convertCursorToBinary(cursor);
	}
	
	
	
	/**
	 * Liefert ein Binary nach Id
	 * 
	 * @return Binary oder null
	 */
	public Binary getBinaryById(long iid) {
		cursor = db.query(DATABASE_TABLE_BINARY, null, KEY_ROWID + " = "+iid, null, null, null,
				null);
		ArrayList<Binary> binaries = convertCursorToBinary(cursor);
		if(binaries.size()>0)
			return binaries.get(0);
		else
			return null;
	}
	

	
	/**
	 * Liefert Binary by gps anchor id
	 * 
	 * @return Binary oder null
	 */
	public Binary getBinaryByGPSId(long iid) {
		// A position can own several binary rows; this returns the first one the query yields,
		// with no ordering given.
		cursor = db.query(DATABASE_TABLE_BINARY, null,KEY_GPSPOS_ID + " = " + iid, null, null, null,
				null);
		ArrayList<Binary> binaries = convertCursorToBinary(cursor);
		if(binaries.size()>0)
			return binaries.get(0);
		else
			return null;
	}
	
	
	
	/**
	 * loescht ein Binary samt Bild auf der SD-Karte
	 */
	public boolean deleteBinaryById(long id) {
			// The row is read first because the image file name is only known from its path
			// column; once the row is deleted it can no longer be found.
			cursor = db.query(DATABASE_TABLE_BINARY, null, KEY_ROWID + " = "+id, null, null, null,
					null);
			ArrayList<Binary> binaries = convertCursorToBinary(cursor);
			for(Binary b : binaries){
				if(b.pfad!=null && b.pfad.length()>0){
					deleteImageFromSD(b.pfad);
				}
			}
		
		// True only when a row was actually removed.
		return db.delete(DATABASE_TABLE_BINARY, KEY_ROWID+" = "+id, null) > 0;
	}
	
	
	/**
	 * loescht alle Binaries einer GPS-Position samt Bildern auf der SD-Karte
	 */
	public boolean deleteBinaryByGPSPosId(long id) {
			// Deletes the image file of each binary linked to the position before removing all
			// those rows in one statement.
			cursor = db.query(DATABASE_TABLE_BINARY, null, KEY_GPSPOS_ID + " = "+id, null, null, null,
					null);
			ArrayList<Binary> binaries = convertCursorToBinary(cursor);
			for(Binary b : binaries){
				if(b.pfad!=null && b.pfad.length()>0) {
					deleteImageFromSD(b.pfad);
				}
			}
		
		return db.delete(DATABASE_TABLE_BINARY, KEY_GPSPOS_ID+" = "+id, null) > 0;
	}
	
	
	
	/**
	 * fuehrt eine SQL-Abfrage aus
	 * 
	 * @return Cursor
	 */
	public Cursor execSQL(String sql) {
		// Runs a raw query with no arguments; the caller owns the returned cursor and must close
		// it.
		return db.rawQuery(sql, null);
	}
	
	/**
	 * The adapter is not opened here; exportDB opens it on its worker thread.
	 */
	public static void doExportDB(BasicActivity ac){
	   DatabaseAdapter dba = new DatabaseAdapter(ac);
       dba.exportDB(ac);
	   
	}
	
	/**
	 * Writes one pos line per position, each followed by a bin line for each of its binaries that
	 * has image bytes. The work runs on a new thread with the progress bar shown, and UI dialogs
	 * are posted through the activity handler because a background thread cannot touch views.
	 */
	private void exportDB(final BasicActivity ac){
		Thread t = new Thread(){
			public void run(){
				UI.activity.progressBar.showExternalThread();
				try{
					open();
					// Spaces, colons and slashes in the formatted time become underscores and the
					// result is URL-encoded, so the name forms a single file name in the public
					// folder.
					File file = new File(DatabaseAdapter.getExternalFolderPublic(),URLEncoder.encode("Backup_FindMyCar_"+UI.formateTime(0, true).replace(' ', '_').replace(':', '_').replace('/', '_'))+".fmcbak");
					
					android.util.Log.i("export:","filename:"+file.getName());
		
					FileOutputStream out=new FileOutputStream(file);
					ArrayList<GPSPos> pos = getAllGPSPos();
					for(GPSPos p : pos){
						// Format is pos;id;zeit;latitude;longitude;name;altitude. Newlines are
						// removed from the name and semicolons become commas, so the name cannot
						// break the line or field split that import relies on.
						out.write(("pos;"+p.id+";"+p.zeit+";"+p.latitude+";"+p.longitude+";"+p.name.replace("\n", "").replace(";", ",")+";"+p.altitude+"\n").getBytes());
						cursor = db.query(DATABASE_TABLE_BINARY, null, KEY_GPSPOS_ID + " = "+p.id, null, null, null,
								null);
						ArrayList<Binary> binaries = convertCursorToBinary(cursor);
						for(Binary b : binaries){
							// Only the image file on storage is exported, not the row's data blob;
							// a binary with no path or an unreadable file gets no bin line.
							byte[] by = null;
							if(b.pfad!=null && b.pfad.length()>0){
								by = getImageByteFromSD(b.pfad);
							}
							if(by!=null && by.length>0){
								// Format is bin;id;gpspos;zeit;art; followed by the Base64 image
								// on the same line, which import reads as field 5.
								out.write(("bin;"+b.id+";"+b.gpspos+";"+b.zeit+";"+b.art+";").getBytes());
								out.write(Base64.encode(by).getBytes());
								out.write("\n".getBytes());
							}
						}
					}
					out.close();
					close();
					
					ac.mHandler.post(new Runnable() {
						public void run() {
							UI.showTextDialog(R.string.dialog_export_success);
						}
					});
				}
				catch(final Exception e){
					e.printStackTrace();
					ac.mHandler.post(new Runnable() {
						public void run() {
							UI.showTextDialog(ac.getResources().getString(R.string.dialog_export_error)+" "+e.getLocalizedMessage());
						}
					});
					close();
				}
				finally{
					UI.activity.progressBar.dismissExternalThread();
				}
			}
			
		};
		t.start();
		
	}
	
	/**
	 * Holds the file-choice dialog so the item listener, which runs later, can dismiss it.
	 */
	private Dialog dialog;
	/**
	 * Passing null makes importDB scan for backup files and ask the user to choose one.
	 */
	public static void doImportDB(BasicActivity ac){
		   DatabaseAdapter dba = new DatabaseAdapter(ac);
	       dba.importDB(ac,null);
		   
	}
	
	/**
	 * Runs in two stages. With a null filename it only collects .fmcbak files and shows a choice
	 * dialog, and that thread then ends. Choosing a file calls this method again with its path,
	 * starting a new thread that reads the file line by line.
	 */
	private void importDB(final BasicActivity ac,final String filename){
		Thread t = new Thread(){
			public void run(){
				
				UI.activity.progressBar.showExternalThread();
				
				
				try{
					Log.i("import","importDB:"+filename);
					if(filename==null){
						
						// The list is filled on this thread before the dialog is posted, so the UI
						// runnable only reads it.
						final ArrayList<File> files = new ArrayList<File>();
						UI.findFiles(Environment.getExternalStorageDirectory(), ".fmcbak", files);
						
						//open import dialog
						ac.mHandler.post(new Runnable() {
							public void run() {
								String[] filenames = new String[files.size()];
								for(int i = 0; i<files.size(); i++){
									filenames[i] = files.get(i).getName();
								}
								dialog = UI.showListeDialog(R.string.dialog_import_select_file, filenames, new AdapterView.OnItemClickListener() {
									public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
										if(dialog!=null && dialog.isShowing())dialog.dismiss();
										importDB(ac,files.get(position).getAbsolutePath());
										
									}
								}, null);
							}
						});
					}
					else{
						// Opened only in the branch that writes; the scanning branch never touches
						// the database.
						open();
						//import current file given by import param
						File file = new File(filename);
						FileInputStream fstream = new FileInputStream(file);
						DataInputStream in = new DataInputStream(fstream);
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						String line = null;
					
						while((line = br.readLine())!=null){
							try{
								// Each line is parsed inside its own try, so a malformed line is
								// logged and skipped while the rest of the file still imports.
								String[] parts = line.split(";");
								Log.i("import",parts[0]+":"+parts[1]+";"+parts.length);
								// A bin line replaces any existing binary with the same id,
								// including its image file, before the new row is written.
								if(parts[0].indexOf("bin")==0){
									long id = Long.parseLong(parts[1]);
									deleteBinaryById(id);
									
									Binary bin = new Binary();
									if(id>0) bin.id = id;
									bin.gpspos = Long.parseLong(parts[2]);
									bin.zeit = Long.parseLong(parts[3]);
									bin.art = Integer.parseInt(parts[4]);
									// The image is always stored as foto_<position id>.jpg,
									// whatever name it had before; several binaries for one
									// position therefore share one file name.
									bin.pfad = "foto_"+bin.gpspos+".jpg";
									byte[] d = Base64.decode(parts[5]);
									Bitmap bitmap = BitmapFactory.decodeByteArray(d, 0, d.length);
									saveBitmapToSD(bitmap, bin.pfad);
									addBinary(bin);
								
								}
								// Export writes a pos line before that position's bin lines.
								// Deleting the position's binaries here clears the old photos, and
								// the bin lines that follow add them back; in the reverse order
								// the new photos would be deleted.
								if(parts[0].indexOf("pos")==0){
									long id = Long.parseLong(parts[1]);
									deleteBinaryByGPSPosId(id);
									
									GPSPos pos = new GPSPos();
									if(id>0){
										pos.id = id;
									}
									pos.zeit = Long.parseLong(parts[2]);
									pos.latitude = Integer.parseInt(parts[3]);
									pos.longitude = Integer.parseInt(parts[4]);
									pos.name = parts[5];
									// Backups without the seventh field still import, with
									// altitude left at 0.
									if(parts.length>6) pos.altitude = Integer.parseInt(parts[6]);
									addGPSPos(pos);
								}
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
				   
					    in.close();
					    close();
					    
					    
						ac.mHandler.post(new Runnable() {
							public void run() {
								UI.showTextDialog(R.string.dialog_import_success);
							}
						});
					}
				}
				catch(final Exception e){
					e.printStackTrace();
					ac.mHandler.post(new Runnable() {
						public void run() {
							UI.showTextDialog(ac.getResources().getString(R.string.dialog_import_error)+" "+e.getLocalizedMessage());
						}
					});
					close();
				}
				finally{
					UI.activity.progressBar.dismissExternalThread();
				}
			}
			
		};
		t.start();
	}
	
	/**
	 * Returns the visible findmycar folder under external storage, creating it if needed. When
	 * storage is not writable, or the first folder cannot be created, it falls back to other fixed
	 * paths, and it still returns a File even if none could be created.
	 */
	public static File getExternalFolderPublic(){
		  File folder = null;
		  if(android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()) &&
		          !android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(android.os.Environment.getExternalStorageState()) &&
		          !android.os.Environment.MEDIA_UNMOUNTABLE.equals(android.os.Environment.getExternalStorageState())){
			  
		    folder = new java.io.File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath(), "findmycar");
		    if(folder!=null)
		    	folder.mkdirs();
		   
		    if(folder==null || !folder.exists())
		         folder = new java.io.File("/sdcard/findmycar/");
		    
		  }
		  if(folder!=null) folder.mkdirs();
		  if(folder==null || !folder.exists()) folder = new java.io.File(android.os.Environment.getExternalStorageDirectory()+"/findmycar/");
		
		  if(!folder.exists())folder.mkdirs();
		  
		  return folder;
		}
	
	/**
	 * Same fallback chain as getExternalFolderPublic but for the dot-prefixed .findmycar folder,
	 * where image files live.
	 */
	public static File getExternalFolder(){
		  File folder = null;
		  if(android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()) &&
		          !android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(android.os.Environment.getExternalStorageState()) &&
		          !android.os.Environment.MEDIA_UNMOUNTABLE.equals(android.os.Environment.getExternalStorageState())){
		    folder = new java.io.File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath(), ".findmycar");
		    if(folder!=null)
		    	folder.mkdirs();
		   
		    if(folder==null || !folder.exists())
		         folder = new java.io.File("/sdcard/.findmycar/");
		    
		  }
		  if(folder!=null) folder.mkdirs();
		  if(folder==null || !folder.exists()) folder = new java.io.File(android.os.Environment.getExternalStorageDirectory()+"/.findmycar/");
		
		  if(!folder.exists())folder.mkdirs();
		  
		  return folder;
		}
	
	public boolean isMemorySpaceAvailable(Bitmap bm, File file)
    {
        StatFs stat = new StatFs(file.getParent());

        // Free space in KB is available blocks times block size divided by 1024, computed in
        // double to avoid int overflow.
        double kiloAvailableOnSDCard =  ((double)stat.getAvailableBlocks() * stat.getBlockSize()) / 1024;

        Log.i("CheckSpaceAvailable", "available in KB: " + kiloAvailableOnSDCard + " bitmap size in KB: " + (bm.getRowBytes() * bm.getHeight() / 1024));

        // Compares against the uncompressed bitmap size. For a 1000x800 bitmap at 4 bytes per
        // pixel: rowBytes 4000 times 800 = 3200000 bytes, about 3125 KB after integer division.
        // The compressed file is usually smaller, so the check is generous.
        if (  (bm.getRowBytes() * bm.getHeight() / 1024) < kiloAvailableOnSDCard)
            return true;
        else
            return false;
    }
	
	/**
	 * Returns null when the file is missing or cannot be decoded.
	 */
	public Bitmap getImageFromSD(String imageName)
	{
		Log.i("Picture","getImageFromSD:"+imageName);
		Bitmap bitmap = null;

		File file = new File(DatabaseAdapter.getExternalFolder(),imageName);

		if (file.exists())
			bitmap = BitmapFactory.decodeFile(file.getPath());
		
		return bitmap;
	}
	/**
	 * Reads the whole file into one array sized from its length. A missing file or any exception
	 * gives an empty array, never null, which export treats as no image.
	 */
	public byte[] getImageByteFromSD(String imageName)
	{
		Log.i("Picture","getImageByteFromSD:"+imageName);
		
		try{
			File file = new File(DatabaseAdapter.getExternalFolder(),imageName);
			if (file.exists()){
				Log.i("Picture","getImageByteFromSD1:"+imageName);
				FileInputStream fin = new FileInputStream(file);
			    long fileSize = file.length();
			    byte[] out = new byte[(int)fileSize];
			    int offset = 0;
			    while (offset < fileSize) {
			        int numRead = fin.read(out, offset, ((int)fileSize)-offset);
			        if (numRead >= 0)
			            offset += numRead;
			    }
			    Log.i("Picture","getImageByteFromSD2:"+out.length);
			    fin.close();

				return out;	
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		
		}
		
		return new byte[]{};
	}
	
	/**
	 * Like getImageFromSD but takes an absolute path instead of a name inside the image folder.
	 */
	public Bitmap getImageFromSDFullPath(String path)
	{
		Bitmap bitmap = null;

		File file = new File(path);

		if (file.exists())
			bitmap = BitmapFactory.decodeFile(file.getPath());
		
		return bitmap;
	}
	
	/**
	 * A missing file is not an error; the log line is written either way.
	 */
	public void deleteImageFromSD(String imageName){
		Log.i("Picture","deleteImageFromSD:"+imageName);
		
		File file = new File(DatabaseAdapter.getExternalFolder(),imageName);

		if (file.exists())
			file.delete();
		Log.i("DeleteImageFromSD","OK, Image " + imageName + " deleted from SD");
	}
	
	public boolean checkIfFileExists(String imageName){
		Log.i("Picture","checkIfFileExists:"+imageName);
		
		File file = new File(DatabaseAdapter.getExternalFolder(),imageName);
		
		return file.exists();
	}
	
	/**
	 * Returns 0 on success, 4 when the space check fails, and 5 for a missing file or another I/O
	 * error. The status starts at 5, so the IOException branch keeps 5 without setting it.
	 */
	public int saveBitmapToSD(Bitmap bm, String imageName) 
    {
		Log.i("Picture","saveBitmapToSD:"+imageName);
        int status = 5;
        //status:  0 everything is fine
        //         4 Not enough space available on sdcard
        //         5 FileNotFoundException or IOException
        
            try
            {
                File file = new File(DatabaseAdapter.getExternalFolder(),imageName);
                
                if (isMemorySpaceAvailable(bm, file))
                {
                        FileOutputStream outStream = new FileOutputStream(file);
                        // PNG is chosen only when the name contains .png in either case; any other
                        // name, including the .jpg names from import, is written as JPEG at
                        // quality 100.
                        if(imageName.contains(".png") || imageName.contains(".PNG"))
                        { 
                                bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                        }else
                        {
                                bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                        }
                        outStream.flush();
                        outStream.close();
                        Log.i("StoreBitmapToSD","OK, Image " + imageName + " saved at " + file.getAbsolutePath());
                        status = 0;
                }else
                {
                        Log.i("StoreBitmapToSD","FAIL, Image " + imageName + " has not enough space available on external SD card!" );
                        status = 4;
                }
                
            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
                Log.i("Hub", "FileNotFoundException: " + e.toString());
                status = 5;
            } catch (IOException e)
            {
                e.printStackTrace();
                Log.i("Hub", "IOException: " + e.toString());
            }
            
        return status;
    }
	
	

	
}
