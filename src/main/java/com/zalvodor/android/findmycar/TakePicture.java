/*
 * Lets the user photograph and view a picture tied to one GPS position id, passed with an optional
 * binary record id as intent extras. The camera button starts a capture intent that writes to the
 * file foto_<gpsId>.jpg in the external folder. The next onResume then loads that file, shrinks it
 * to at most 1200 pixels on its larger side, saves it and records a Binary row. Without a new
 * capture, onResume looks up the stored Binary and loads it on a background thread. The timestamp
 * in threadtimer, set on every resume, makes any load started by an earlier resume drop its
 * result.
 */
package com.zalvodor.android.findmycar;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TakePicture extends BasicActivity {

	private long gpsId;
	private Button takePicture;
	/**
	 * Request code that onActivityResult matches to recognise the camera's return.
	 */
	private static final int CAMERA_PIC_REQUEST = 1337;  
	private Bitmap bitmap;
	/**
	 * Built in onResume from gpsId; the camera button, the save and the loader all use this same
	 * file name.
	 */
	String imageName;
	ImageView image;

	File dir;
	private long binaryId;
	private boolean edit = false;
	private DatabaseAdapter dbA;
	/**
	 * Stamp of the latest onResume; each loader thread compares its captured copy against it
	 * before and after loading.
	 */
	long threadtimer = 0;
	/**
	 * Set by onActivityResult, which the platform runs before the following onResume; that
	 * onResume consumes and clears it.
	 */
	private boolean gotPicture = false;
	
	

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            
        setContentView(R.layout.take_picture);
        
        
        image = (ImageView) findViewById(R.id.imgPictureCard);
        
        image.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Shows the current bitmap full-screen in an ImageScrollView inside a dialog with
				// no title bar.
				final Dialog dialog = new Dialog(TakePicture.this,R.style.TranslucentDialog);
				dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
				LinearLayout l = new LinearLayout( TakePicture.this );
				l.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT , ViewGroup.LayoutParams.FILL_PARENT)  );
				ImageScrollView img = new ImageScrollView( TakePicture.this , bitmap );
				img.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT , ViewGroup.LayoutParams.FILL_PARENT)  );
				l.addView(img);
 				dialog.setContentView( l );
				
				dialog.show();
			}
		});
        
        dbA = new DatabaseAdapter(this);
        
        
        dir = DatabaseAdapter.getExternalFolder();
        
        
        takePicture = (Button) this.findViewById(R.id.btnTakePicture);
	    takePicture.setOnClickListener(new OnClickListener() {   
	      public void onClick(View v) {    
	        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE); 
	        
	        // EXTRA_OUTPUT makes the camera write the full-size photo to dir/imageName, where
	        // onResume reads it back.
	        cameraIntent.putExtra( MediaStore.EXTRA_OUTPUT , Uri.fromFile( new File( dir , imageName)) );


	        startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);	      
	      }    
	    });
	    
    }
    
    
	@Override
	protected void onPause() {
		
		super.onPause();
	}
    
    
    
    @Override
    protected void onResume()
    {
    	// Stamped first, so any loader still running from an earlier resume sees a different value
    	// and discards its result.
    	threadtimer = System.currentTimeMillis();
    	super.onResume();

    	// Shown here and hidden only by the UI-thread callback in showPicture.
    	if(progressBar!=null)
    		progressBar.show();
    	
    	// Shows the last loaded bitmap at once while a fresh load runs.
    	if(bitmap!=null)
    		image.setImageBitmap(bitmap);
    	
    	// getLong returns 0 for a missing key, so a missing binaryId falls through to the lookup
    	// by gpsId.
    	Bundle bun = this.getIntent().getExtras();
    	this.gpsId = bun.getLong("gpsId");
    	
    	
    	// For example, gpsId 42 gives foto_42.jpg.
    	imageName = "foto_"+gpsId+".jpg";
    	
    	this.binaryId = bun.getLong("binaryId");
    	
    	
    	if(gotPicture)
    	{
    		gotPicture = false;
    		
    		//load picture
    		
    		ContentResolver cr = this.getContentResolver();
    		
    		
    		try {
				bitmap = MediaStore.Images.Media.getBitmap(cr, Uri.fromFile( new File( dir , imageName )));
	    		
				System.out.println("gotPicture:"+dir+":"+imageName+bitmap);
    		
				
				int origWidth = bitmap.getWidth();
		        int origHeight = bitmap.getHeight();
		        final int destSize = 1200;
		        // Scales by the larger side. For example, 1800x2400 gives a factor of 1200/2400 = 0.5
		        // and a 900x1200 result.
		        if(origWidth > destSize|| origHeight>destSize){
		                // picture is larger than we want it, scale it by its larger side
		                Matrix matrix = new Matrix();
		                
		                // Casting to float avoids integer division, which would give 0 for every
		                // source larger than 1200.
		                float scale = ((float) destSize)  / Math.max(origWidth, origHeight);
		                
		                matrix.postScale( scale, scale );
		                
		                bitmap = Bitmap.createBitmap(bitmap, 0, 0, origWidth,origHeight, matrix, false);
						 
		        }
		        
			} catch (FileNotFoundException e) {
				
				// On failure bitmap keeps its earlier value, and savePictureForCard below still
				// records the row.
				e.printStackTrace();
			} catch (IOException e) {
		
				e.printStackTrace();
			}

    		
    		
    		//save picture for card and show it
    		savePictureForCard();
    		
    	}
    	else
    	{
    		
	    	
	    	dbA.open();
	    	
	    	DatabaseAdapter.Binary bin = null;
	    	
	    	// A positive binaryId selects an explicit record; otherwise the record linked to the
	    	// GPS position is used.
	    	if(binaryId>0)
	    	{
	    		bin = dbA.getBinaryById(binaryId);
	    		
	    	}
	    	
	    	else 
	    	{
	    		
	    		bin = dbA.getBinaryByGPSId(gpsId);

	    	}
	    	
	    	
	    	dbA.close();

	    	// With a null record, the loader only redisplays whatever bitmap is already held.
	    	showPicture(bin);
    	}
    }
    
    private void showPicture(final DatabaseAdapter.Binary bin)
    {
    	// Captures the stamp of the resume that started this load.
    	final long startTimer = this.threadtimer;
    	
    	Thread t = new Thread()
    	{
    		public void run()
    		{
    			// Skips the disk read if another resume happened after this thread was created.
    			if(startTimer==threadtimer)
    			{
    				Bitmap found = null;
    				if(bin!=null)
		    		{
		    			//load bitmap
		    			
		    			boolean imgExists = dbA.checkIfFileExists( imageName );
		    			
		    			if(imgExists)
		    				found = dbA.getImageFromSD( imageName );
		    		}
    				// the field is only set on the UI thread, by the newest load
    				final Bitmap loaded = found;
    				
		    		// Posts the result to the UI thread, since the ImageView and the progress bar
		    		// may only be touched there.
		    		mHandler.post(new Runnable()
		    		{

						public void run() 
						{
							// Checked again because a resume may have happened during the disk
							// read.
							if(startTimer==threadtimer)
				    		{
				    			if(loaded!=null)
				    				bitmap = loaded;
				    			System.out.println("show bitmap:"+String.valueOf(bitmap));
				    			if(bitmap!=null)
				    			{
				    				// Landscape images are rotated 90 degrees, so 1200x900 becomes
				    				// 900x1200. The rotated copy replaces the field, so the zoom
				    				// dialog shows it rotated too.
				    				if(bitmap.getWidth()>bitmap.getHeight())
				    				{
				    					Matrix m = new Matrix();
				    					
				    					m.postRotate(90);

				    					bitmap = Bitmap.createBitmap( bitmap , 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
				    					
				    					
				    				}
				    				
				    				//finally show image
				    				
				    				image.setImageBitmap(bitmap);
				    			}
				    			
				    			
				    			if(progressBar!=null)
						    		progressBar.hide();
				    			
				    		}
							
						}
		    			
		    		});
    			}
    		}
    	};
    	t.start();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
       // Neither resultCode nor data is checked; any return for this request code makes onResume
       // read the output file.
       if (requestCode == CAMERA_PIC_REQUEST) 
       {   

           gotPicture = true;
       } 
    
    }
    
    private void savePictureForCard()
    {
    	Log.i("pic","savePictureForCard:"+bitmap);
    	
    	// Replaces the adapter created in onCreate.
    	dbA = new DatabaseAdapter(this);
    	
    	dbA.open();
    	// Reuses the row for this GPS id if there is one; otherwise a new row of art 1 is linked
    	// to it.
    	DatabaseAdapter.Binary b = dbA.getBinaryByGPSId(gpsId);
		if(b==null)
		{
			b = new DatabaseAdapter.Binary();
			b.art = 1;
			b.gpspos = gpsId;
		}
			
		//image
		if(bitmap!=null)
			dbA.saveBitmapToSD( bitmap , imageName );
		
		
		b.pfad = imageName;
		
		//time
		b.zeit = System.currentTimeMillis();
		
		dbA.addBinary(b);

    	dbA.close();
    	
    	// Runs within the current resume, so the stamps match and the loader reads the saved file
    	// back and displays it.
    	showPicture(b);
    }
    
    /**
     * Reads the DATA column of the first row returned for a media content Uri; managedQuery ties
     * the cursor to this activity's lifecycle.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

}
