/*
 * Static helpers shared by the app's activities: they keep the current BasicActivity in a static
 * field and use its handler and progress bar for toasts and a busy indicator. They also build
 * custom dialogs, and at most one dialog made here is tracked as open at a time. onResume, or init
 * which calls it, must run before any member that reads that field, since toast, the dialogs, and
 * dpToPx given null all depend on it. navigateToPoint works through a chain of navigation and map
 * intents and stops at the first one that starts. The remaining helpers format times, durations,
 * coordinates and distances, and decide from the purchase observer whether an ad banner is shown.
 */
package com.zalvodor.android.findmycar;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvodor.android.findmycar.pay.FindMyCarPurchaseObserver;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UI {
	/**
	 * Set by onResume; every helper that takes no context of its own reads this activity, its
	 * handler, its progress bar or its resources.
	 */
	public static BasicActivity activity;

	/**
	 * mToast reads this when the handler runs it, not when it is posted, so the text shown is
	 * whatever the field holds at that moment.
	 */
	private static String toastText;

	/**
	 * Posted by toast(String) to the current activity's handler; shows toastText for the long
	 * duration.
	 */
	public static final Runnable mToast = new Runnable() {
		public void run() {
			Toast.makeText(activity, toastText, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Binds ctx through onResume and then shows the progress bar, so the activity starts in the
	 * busy state until some caller hides it.
	 */
	public static void init(BasicActivity ctx) {

		onResume(ctx);
		activity.progressBar.show();

	}

	/**
	 * Only sets the handler and progress bar to stopped; onResume's else branch sets running back
	 * to true on the same objects.
	 */
	public static void onPause() {
		activity.mHandler.stop();
		activity.progressBar.stop();
	}

	/**
	 * Builds a new handler, caches resources and creates a progress dialog when ctx is a different
	 * activity or either helper object is missing. When the same activity comes back with both
	 * objects intact, it only sets their running flags again. If creating the dialog throws, the
	 * exception is printed and progressBar keeps its previous value.
	 */
	public static void onResume(BasicActivity ctx) {
		if (activity == null || !activity.equals(ctx)
				|| activity.mHandler == null
				|| activity.progressBar == null) {
			activity = ctx;
			activity.mHandler = new SaveHandler(activity);
			activity.res = activity.getResources();

			Resources res = activity.res;
			try {
				// The dialog is shown indeterminate and then hidden at once, so it exists ready
				// for later show() calls.
				activity.progressBar = new SaveProgressBar(activity, ProgressDialog.show(activity, res.getText(R.string.app_name), res.getText(R.string.TEXT_Loading),
						true));
				activity.progressBar.setCancelable(false);
				activity.progressBar.hide();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		else
		{
			activity.mHandler.running = true;
			activity.progressBar.running = true;
		}
	}

	/**
	 * Resolves the string resource with the current activity's resources and then delegates.
	 */
	public static void toast(int id) {
		toast(activity.getResources().getString(id));
	}

	/**
	 * Needs onResume to have run, because both activity and its mHandler are dereferenced here.
	 */
	public static void toast(String text) {
		toastText = text;
		activity.mHandler.post(mToast);
	}

	/**
	 * Walks the tree depth-first and appends matching files to the caller's list. Only the file
	 * name is lowercased, so contains must already be lower case: "gpx" can match "Track.GPX", but
	 * "GPX" never matches anything. A null dir, or one whose listing returns null, adds nothing.
	 */
	public static void findFiles(File dir,String contains,ArrayList<File> files) {
		if(dir==null || dir.listFiles()==null) return;
		for(File f: dir.listFiles()) {
			if(f==null) continue;
			if(f.isDirectory()) findFiles(f,contains,files);
			else if(f.getName().toLowerCase().indexOf(contains) >= 0)
				files.add(f);

		}
	}

	/**
	 * The last dialog shown by any show*Dialog method here; each new one dismisses it if it is
	 * still showing, so only one of these dialogs stays open.
	 */
	private static Dialog curDialog = null;
	/**
	 * html is a string resource id rendered as HTML above a plain list of data. The close button
	 * dismisses the dialog when butCloseAction is null or its clicked() returns true, so returning
	 * false keeps the dialog open.
	 */
	public static Dialog showListeDialog(int html,String[] data,AdapterView.OnItemClickListener itemClicked,
			final OnActionListener butCloseAction) {

		final Dialog dialog = new Dialog(activity,R.style.CustomDialog);

		//close old open dialog.
		try
		{
			if(curDialog!=null && curDialog.isShowing()) {
				curDialog.dismiss();
			}
		}catch(Exception ex){}
		curDialog = dialog;

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_liste);
		TextView textv = (TextView)dialog.findViewById(R.id.text);
		textv.setText(Html.fromHtml(activity.getResources().getText(html).toString()));

		ListView liste = (ListView)dialog.findViewById(R.id.list);
		ArrayAdapter adapter = new ArrayAdapter(activity,android.R.layout.simple_list_item_1,data);
		liste.setAdapter(adapter);
		if(itemClicked!=null) liste.setOnItemClickListener(itemClicked);
		Button dialogButton = (Button) dialog.findViewById(R.id.butClose);
		// if button is clicked, close the custom dialog
		dialogButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(butCloseAction==null) dialog.dismiss();
				else if(butCloseAction.clicked()) dialog.dismiss();
			}
		});

		dialog.show();
		return dialog;
	}

	/**
	 * Every showTextDialog overload ends in the six-argument String version below, passing null
	 * for the listeners and texts it does not take.
	 */
	public static Dialog showTextDialog(String html) {

		return showTextDialog(html,null,null,null,false);
	}

	public static Dialog showTextDialog(int html) {
		return showTextDialog(activity.getResources().getText(html).toString(),null,null,null,false);
	}

	public static Dialog showTextDialog(int html,OnActionListener butCloseAction,int buttonText, OnActionListener butAction) {

		return showTextDialog(html,butCloseAction,buttonText,butAction,false);
	}
	public static Dialog showTextDialog(String html,OnActionListener butCloseAction,int buttonText, OnActionListener butAction) {

		return showTextDialog(html,butCloseAction,activity.getResources().getText(buttonText).toString(),butAction,false);
	}
	public static Dialog showTextDialog(String html,final OnActionListener butCloseAction,int buttonText, OnActionListener butAction, boolean showEdittext)
	{

		return showTextDialog(html,butCloseAction,activity.getResources().getText(buttonText).toString(),butAction,showEdittext);
	}

	public static Dialog showTextDialog(String html,final OnActionListener butCloseAction,int buttonText, OnActionListener butAction, boolean showEdittext, String editTextValue)
	{
		return showTextDialog(html,butCloseAction,activity.getResources().getText(buttonText).toString(),butAction,showEdittext,editTextValue);
	}

	public static Dialog showTextDialog(String html,final OnActionListener butCloseAction,String buttonText, OnActionListener butAction) {
		return showTextDialog(html,butCloseAction,buttonText,butAction,false);
	}

	/**
	 * A buttonText of -1 maps to a null label, which leaves the action button hidden.
	 */
	public static Dialog showTextDialog(int html,final OnActionListener butCloseAction,int buttonText, final OnActionListener butAction, boolean showEdittext) {
		return showTextDialog(activity.getResources().getText(html).toString(),butCloseAction,buttonText==-1 ? null:activity.getResources().getText(buttonText).toString(),butAction,showEdittext);
	}
	public static Dialog showTextDialog(String html,final OnActionListener butCloseAction,String buttonText, final OnActionListener butAction, boolean showEdittext) {
		return showTextDialog(html,butCloseAction,buttonText,butAction,showEdittext,null);

	}

	/**
	 * The edit field is shown only on request, but it is always prefilled from editTextValue when
	 * that is not null. The action button appears only when both butAction and buttonText are
	 * non-null. Each button copies the edit field's text into its listener before calling
	 * clicked(), and a true result dismisses the dialog.
	 */
	public static Dialog showTextDialog(String html,final OnActionListener butCloseAction,String buttonText, final OnActionListener butAction, boolean showEdittext, String editTextValue) {

		final Dialog dialog = new Dialog(activity,R.style.CustomDialog);

		//close old open dialog.
		try
		{
			if(curDialog!=null && curDialog.isShowing()) {
				curDialog.dismiss();
			}
		}catch(Exception ex){}
		curDialog = dialog;

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_text);
		TextView textv = (TextView)dialog.findViewById(R.id.text);
		textv.setText(Html.fromHtml(html));

		final EditText editText = (EditText)dialog.findViewById(R.id.edit);
		if(editTextValue!=null) editText.setText(editTextValue);
		editText.setVisibility(showEdittext ? View.VISIBLE:View.GONE);
		// Without the edit field the text keeps a minimum height of 245 dp; at density 2.0 that
		// becomes 490 pixels.
		if(showEdittext==false) textv.setMinHeight(dpToPx(activity, 245));

		Button dialogButton = (Button) dialog.findViewById(R.id.but);

		if(butAction!=null && buttonText!=null)
		{
			dialogButton.setVisibility(View.VISIBLE);
			dialogButton.setText(buttonText);
			// if button is clicked, close the custom dialog
			dialogButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The text is copied before clicked() runs, so the listener can read it in
					// editTextValue, even when the field was hidden.
					if(editText!=null && butAction!=null) butAction.editTextValue = editText.getText().toString();
					if(butAction==null) dialog.dismiss();
					else if(butAction.clicked()) dialog.dismiss();
				}
			});
		}
		else dialogButton.setVisibility(View.GONE);

		// The close button's visibility is not changed here, so it shows as the layout defines it.
		Button dialogButton2 = (Button) dialog.findViewById(R.id.butClose);
		// if button is clicked, close the custom dialog
		dialogButton2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(editText!=null && butCloseAction!=null) butCloseAction.editTextValue = editText.getText().toString();
				if(butCloseAction==null) dialog.dismiss();
				else if(butCloseAction.clicked()) dialog.dismiss();
			}
		});

		dialog.show();
		return dialog;
	}

	/**
	 * Works like the main showTextDialog but adds a second action button and a second HTML block.
	 * That block is hidden when html2 is null or empty, and no minimum text height is set.
	 */
	public static Dialog showTextDialog2(String html,final OnActionListener butCloseAction,String buttonText, final OnActionListener butAction,String buttonText2, final OnActionListener butAction2, boolean showEdittext, String editTextValue, String html2) {

		final Dialog dialog = new Dialog(activity,R.style.CustomDialog);

		//close old open dialog.
		try
		{
			if(curDialog!=null && curDialog.isShowing()) {
				curDialog.dismiss();
			}
		}catch(Exception ex){}
		curDialog = dialog;

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_text2);
		TextView textv = (TextView)dialog.findViewById(R.id.text);
		textv.setText(Html.fromHtml(html));


		TextView textv1 = (TextView)dialog.findViewById(R.id.text2);
		if(html2!=null && html2.length()>0)
		{
			textv1.setText(Html.fromHtml(html2));
			textv1.setVisibility(View.VISIBLE);
		}else{
			textv1.setVisibility(View.GONE);
		}

		final EditText editText = (EditText)dialog.findViewById(R.id.edit);
		if(editTextValue!=null) editText.setText(editTextValue);
		editText.setVisibility(showEdittext ? View.VISIBLE:View.GONE);

		Button dialogButton = (Button) dialog.findViewById(R.id.but);

		if(butAction!=null && buttonText!=null)
		{
			dialogButton.setVisibility(View.VISIBLE);
			dialogButton.setText(buttonText);
			// if button is clicked, close the custom dialog
			dialogButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(editText!=null && butAction!=null) butAction.editTextValue = editText.getText().toString();
					if(butAction==null) dialog.dismiss();
					else if(butAction.clicked()) dialog.dismiss();
				}
			});
		}
		else dialogButton.setVisibility(View.GONE);

		// The variable is reused for the second action button, which follows the same visibility
		// rule with butAction2 and buttonText2.
		dialogButton = (Button) dialog.findViewById(R.id.but2);

		if(butAction2!=null && buttonText2!=null)
		{
			dialogButton.setVisibility(View.VISIBLE);
			dialogButton.setText(buttonText2);
			// if button is clicked, close the custom dialog
			dialogButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(editText!=null && butAction2!=null) butAction2.editTextValue = editText.getText().toString();
					if(butAction2==null) dialog.dismiss();
					else if(butAction2.clicked()) dialog.dismiss();
				}
			});
		}
		else dialogButton.setVisibility(View.GONE);

		Button dialogButton2 = (Button) dialog.findViewById(R.id.butClose);
		// if button is clicked, close the custom dialog
		dialogButton2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(editText!=null && butCloseAction!=null) butCloseAction.editTextValue = editText.getText().toString();
				if(butCloseAction==null) dialog.dismiss();
				else if(butCloseAction.clicked()) dialog.dismiss();
			}
		});

		dialog.show();
		return dialog;
	}

	/**
	 * Shows HTML text with a spinner. The spinner's selected position is passed as a decimal
	 * string: for example, choosing the third entry gives "2". The action button is set up only
	 * when butAction is non-null and buttonText is not -1; otherwise its visibility stays as the
	 * layout defines it.
	 */
	public static Dialog showSpendenDialog(int html,int buttonText, final OnActionListener butAction, final OnActionListener butActionCoupon) {

		final Dialog dialog = new Dialog(activity,R.style.CustomDialog);

		//close old open dialog.
		try
		{
			if(curDialog!=null && curDialog.isShowing()) {
				curDialog.dismiss();
			}
		}catch(Exception ex){}
		curDialog = dialog;

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_spenden);
		TextView textv = (TextView)dialog.findViewById(R.id.text);
		textv.setText(Html.fromHtml(activity.getResources().getText(html).toString()));

		final Spinner spinner = (Spinner)dialog.findViewById(R.id.spinner);

		Button dialogButton = (Button) dialog.findViewById(R.id.but);

		if(butAction!=null && buttonText!=-1)
		{
			dialogButton.setVisibility(View.VISIBLE);
			dialogButton.setText(activity.getResources().getText(buttonText));
			// if button is clicked, close the custom dialog
			dialogButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					butAction.editTextValue = String.valueOf(spinner.getSelectedItemPosition());
					if(butAction==null) dialog.dismiss();
					else if(butAction.clicked()) dialog.dismiss();
				}
			});
		}

		dialogButton = (Button) dialog.findViewById(R.id.but2);

		if(butActionCoupon!=null)
		{
			dialogButton.setVisibility(View.VISIBLE);

			// if button is clicked, close the custom dialog
			dialogButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The spinner position is stored on butAction before butActionCoupon.clicked()
					// decides whether to dismiss.
					butAction.editTextValue = String.valueOf(spinner.getSelectedItemPosition());
					if(butActionCoupon==null) dialog.dismiss();
					else if(butActionCoupon.clicked()) dialog.dismiss();
				}
			});
		}

		Button dialogButton2 = (Button) dialog.findViewById(R.id.butClose);
		// if button is clicked, close the custom dialog
		dialogButton2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing never calls back; it only dismisses.
				dialog.dismiss();
			}
		});

		dialog.show();
		return dialog;
	}

	/**
	 * Callback for the dialog buttons here: the dialog fills editTextValue just before calling
	 * clicked(), and a true return closes the dialog.
	 */
	public static abstract class OnActionListener {
		public String editTextValue;
		public abstract boolean clicked();
	}

	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel: 245 dp at density 1.5 gives 367.5,
	 * plus 0.5 is 368. A null ctx falls back to the current activity.
	 */
	public static int dpToPx(Activity ctx,int dp)
	{
		if(ctx==null) ctx=activity;
		float scale = ctx.getResources().getDisplayMetrics().density;
		return (int)(dp * scale + 0.5f);
	}

	/**
	 * Reads the whole response body as UTF-8, joins its lines with "\n" and trims the result. Any
	 * failure, including a malformed URL, reaches the catch or leaves the method, and the result
	 * is null.
	 */
	public static String getHTTPContent(String url) {

		InputStream in=null;
		URLConnection feedUrl=null;
		try {
			feedUrl = new URL(url).openConnection();
		} catch (MalformedURLException e) {
			Log.v("ERROR", "MALFORMED URL EXCEPTION");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		try {
			in = (InputStream) feedUrl.getInputStream();

			String newcontent = UI.convertStreamToString(in).trim();
			return newcontent;

		}catch (Exception ex) {
			ex.printStackTrace();

		}
		finally {
			try { in.close(); } catch (Exception ex) {}
		}
		return null;

	}


	/**
	 * The digest is turned into hex through a positive BigInteger, so leading zero nibbles are
	 * dropped and the result can be shorter than 32 characters.
	 */
	public static String getMD5(String s)
	{
		MessageDigest m=null;   
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// The string's bytes come from the platform default charset.
		m.update(s.getBytes(),0,s.length());  
		String hash = new BigInteger(1, m.digest()).toString(16);
		return hash;  
	} 


	  /**
	   * Line endings come out as "\n", and the last line also ends with one. If reading fails
	   * partway, the error is printed and the text read so far is returned. The stream is always
	   * closed.
	   */
	  private static String convertStreamToString(InputStream is) throws UnsupportedEncodingException {
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        try {
	            while ((line = reader.readLine()) != null) {
	                sb.append(line + "\n");
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            try {
	                is.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        return sb.toString();
	    }

	/**
	 * A time of zero or less means now. The date uses the default locale's short format, followed
	 * by hours and minutes padded to two digits, for example "09:05". When seconds is true, the
	 * seconds are appended as well, for example "09:05:07".
	 */
	public static String formateTime(long time, boolean seconds)
	{
		if(time<=0) time = (new Date()).getTime();
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(time));
		String h = ""+cal.get(Calendar.HOUR_OF_DAY);
		if(h.length()<=1) h = "0"+h;
		String m =""+cal.get(Calendar.MINUTE);
		if(m.length()<=1) m = "0"+m;
		String s =""+cal.get(Calendar.SECOND);
		if(s.length()<=1) s = "0"+s;
		return(""+DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(time)+" "+h+":"+m+(seconds ? ":"+s:""));
	}

	/**
	 * Returns def unchanged when val is null or not a number.
	 */
	public static double parseDouble(String val,double def)
	{
		try
		{
			def = Double.parseDouble(val);
		}catch(Exception ex){}
		return def;
	}

	/**
	 * Converts milliseconds to h:mm:ss, with hours not wrapped at 24. For example, 3,725,000 ms is
	 * 3725 s, which gives "1:02:05". Integer division drops the leftover milliseconds.
	 */
	public static String formatDuration(long dur)
	{
		dur = dur/1000;
		return String.format("%d:%02d:%02d", dur/3600, (dur%3600)/60, (dur%60));
	}

	/** Six decimals with a dot, as the app's links and screens show degrees. */
	public static String formatDegrees(double degrees)
	{
		// Locales that use a decimal comma would print "48,200000"; the replace turns that into
		// "48.200000". The pattern has no grouping, so no other comma can appear.
		return new DecimalFormat("#0.000000").format(degrees).replace(',', '.');
	}

	/** The link that FindMyCarActivity opens: both degrees with six decimals, then the encoded name. */
	public static String getPositionLink(double lat, double lon, String name)
	{
		// The one-argument URLEncoder.encode uses the platform default charset and turns spaces
		// into '+'.
		return "http://findmycar.example/"+formatDegrees(lat)+"/"+formatDegrees(lon)+"/"+URLEncoder.encode(name);
	}

	/** Shares a place's link through the apps that send text. */
	public static void sendPositionLink(Activity ctx, double lat, double lon, String name)
	{
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, getPositionLink(lat, lon, name));
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.send_email_titel));
		// The chooser lets the user pick the sending app; the subject and chooser title come from
		// string resources.
		ctx.startActivity(Intent.createChooser(sendIntent, ctx.getString(R.string.chooser_send_email)));
	}

	/**
	 * On SDK levels above 4, it calls Activity.overridePendingTransition through reflection and
	 * returns. On older levels, or when the reflective call throws, it sets a window animation
	 * chosen by intro.
	 */
	public static void overridePendingTransition(Activity ctx, int at1, int at2, boolean intro)
	{
		try {
		   if (Build.VERSION.SDK_INT > 4) {
				 Method overridePendingTransition = Activity.class.getMethod("overridePendingTransition", Integer.TYPE, Integer.TYPE);
				   overridePendingTransition.invoke(ctx, at1, at2);
				   return;
		   }
		 } catch (Exception e) {
		   e.printStackTrace();
		}
		ctx.getWindow().setWindowAnimations(intro ? android.R.anim.slide_in_left: android.R.anim.slide_out_right);
	}

	/**
	 * navtype 'x' opens a google.navigation URI and does nothing if no app handles it. 'f' opens
	 * offline navigation only when ads are off; otherwise it shows the supporters-only dialog. Any
	 * other value uses the maps URL chain below.
	 */
	public static void navigateToPoint(BasicActivity ctx, DatabaseAdapter.GPSPos pos, char navtype)
	{
		if(navtype=='x')
		{
			Location loc = pos.getLocation();
			// Locale.ENGLISH makes %f print a dot with six decimals, for example
			// "48.208176,16.373819".
			String uri = String.format(Locale.ENGLISH, "%f,%f", loc.getLatitude(), loc.getLongitude());
			Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + uri));

			try {
				ctx.startActivity(i);
			}
			catch (ActivityNotFoundException ex)
			{
			}
		}
		else if(navtype=='f')
		{

			boolean showAds =FindMyCarPurchaseObserver.showAds(ctx);

			if(showAds)
			{
				UI.showTextDialog(R.string.dialog_feature_only_for_supporters);

			}else{
				Intent i = new Intent(ctx, OfflineNavActivity.class);
				i.putExtra("id",pos.id);
				ctx.startActivity(i);
				overridePendingTransition(ctx,R.anim.infromright, R.anim.outtoleft, true);
			}

		}else {

			// The progress bar is shown here and is not hidden anywhere in this method.
			ctx.progressBar.show();

			// Driving is the default mode; 'w' selects walking and 'o' selects transit ("r").
			String dirflg = "&dirflg=d";

			if(navtype=='w')  dirflg = "&dirflg=w";
			else if(navtype=='o') dirflg = "&dirflg=r";


			//Get Preferences
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());

			// The "usenav" preference defaults to true when it has never been set.
			if(settings.getBoolean("usenav", true)) {

				String s = "http://maps.google.com/maps?myl=saddr&nav=1"+dirflg;
				// pos.latitude and pos.longitude hold whole microdegrees, so dividing by 1,000,000
				// and printing six decimals restores degrees: 48208176 becomes "48.208176".
				// formatDegrees always uses a dot, which keeps "lat,lon" parseable in the URL.
				String s1 = formatDegrees(pos.latitude / 1000000.0);
				String s2 = formatDegrees(pos.longitude / 1000000.0);
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri
						.parse(s+"&daddr=" + s1 + "," + s2));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

				// The navigation activity is tried under two package names, and the first one that
				// starts ends the method.
				try {
					intent
					.setClassName("com.google.android.apps.m4ps",
							"com.google.android.maps.driveabout.app.NavigationActivity");
					ctx.startActivity(intent);

					return;
				} catch (ActivityNotFoundException ex2)
				{

					try {
						intent
						.setClassName("com.google.android.apps.maps",
								"com.google.android.maps.driveabout.app.NavigationActivity");
						ctx.startActivity(intent);
						return;
					}
					catch (ActivityNotFoundException ex)
					{	
					}
				}
			}	
			// This repeats the same navigation attempt whether or not usenav is set. Any exception
			// other than a missing activity is swallowed, and the method moves on to the plain map
			// URL.
			try {
				String s = "http://maps.google.com/maps?myl=saddr&nav=1"+dirflg;
				String s1 = formatDegrees(pos.latitude / 1000000.0);
				String s2 = formatDegrees(pos.longitude / 1000000.0);
				Intent  intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri
						.parse(s+"&daddr=" + s1 + "," + s2));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

				try {

					intent
					.setClassName("com.google.android.apps.m4ps",
							"com.google.android.maps.driveabout.app.NavigationActivity");
					ctx.startActivity(intent);

					return;
				} catch (ActivityNotFoundException ex2)
				{

					try {
						intent
						.setClassName("com.google.android.apps.maps",
								"com.google.android.maps.driveabout.app.NavigationActivity");
						ctx.startActivity(intent);
						return;
					}
					catch (ActivityNotFoundException ex)
					{	
					}
				}
			}
			catch (Exception e)
			{

			}


			StringBuilder url = new StringBuilder();
				url.append("http://maps.google.com/maps");
				url.append("?daddr=");


				url.append(formatDegrees(pos.latitude / 1000000.0));
				url.append(",");
				url.append(formatDegrees(pos.longitude / 1000000.0));
				url.append(dirflg);
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri
						.parse(url.toString()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				if(settings.getBoolean("usenav", true)) {
					try {
						intent
						.setClassName("com.google.android.apps.m4ps",
								"com.google.android.maps.driveabout.app.NavigationActivity");
						ctx.startActivity(intent);

						return;
					} catch (ActivityNotFoundException ex2)
					{

						try {
							intent
							.setClassName("com.google.android.apps.maps",
									"com.google.android.maps.driveabout.app.NavigationActivity");

							ctx.startActivity(intent);
							return;
						}
						catch (ActivityNotFoundException ex)
						{	
						}
					}
				}

				// Next it tries the map activity in either package; if both are missing, the URL
				// goes to any app that handles it, and any failure there is ignored.
				intent
				.setClassName("com.google.android.apps.m4ps",
						"com.google.android.maps.MapsActivity");
				try { 
					ctx.startActivity(intent);
					return;
				} 
				catch (ActivityNotFoundException ex2)
				{

					try {
						intent
						.setClassName("com.google.android.apps.maps",
								"com.google.android.maps.MapsActivity");
						ctx.startActivity(intent);
						return;
					}
					catch (ActivityNotFoundException ex)
					{	
						// last resort: let any app handle the maps URL
						try {
							Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url.toString()));
							ctx.startActivity(browserIntent);
						}
						catch (ActivityNotFoundException ex3)
						{
						}
						return;
					}
				}

			}


	}

	/**
	 * Hides the busy indicator and then posts ready to ctx's handler, so ready runs through that
	 * handler's queue rather than inline.
	 */
	public static void showInterstitialAd(final BasicActivity ctx, final Runnable ready)
	{
		ctx.progressBar.hide();
    	ctx.mHandler.post(ready);

	}
	/**
	 * Marks the emulator as a test device and, when a last point is known, attaches it as a
	 * location. The point's E6 integers are divided by 1E6, so 48208176 becomes 48.208176.
	 */
	public static AdRequest getAdRequest() {

		AdRequest res = new AdRequest();
		res.addTestDevice(AdRequest.TEST_EMULATOR);
		if(HelperGPS.lastGeoPoint!=null)
		{
			Location loc = new Location("gps");
			loc.setLatitude(HelperGPS.lastGeoPoint.getLatitudeE6() / 1E6);
			loc.setLongitude(HelperGPS.lastGeoPoint.getLongitudeE6() / 1E6);
			res.setLocation(loc);
		}

		return res;
	}
	/**
	 * The ad unit id passed to every AdView created in addAdView.
	 */
	public static String ADMOBID = "YOUR_ADMOB_ID";
/**
 * Looks for adViewLayout inside grp when one is given, otherwise in the activity, and hides it
 * when ads are off. Any exception, such as a missing layout, is only printed.
 */
public static void removeAdView(Activity ctx,View grp)
{
	//check payment
	try
	{
		LinearLayout layout = (LinearLayout) (grp==null ? ctx.findViewById(R.id.adViewLayout) : grp.findViewById(R.id.adViewLayout));

		boolean showAds =FindMyCarPurchaseObserver.showAds(ctx);

		if(!(showAds))
			layout.setVisibility(View.GONE);

	}catch(Exception ex)
	{
		ex.printStackTrace();
	}
}

/**
 * Uses the same layout lookup as removeAdView. When ads are on, it replaces the layout's contents
 * with a new banner and starts loading it with getAdRequest; when ads are off, it hides the
 * layout.
 */
public static void addAdView(Activity ctx, View grp)
{
	 LinearLayout layout = (LinearLayout) (grp==null ? ctx.findViewById(R.id.adViewLayout) : grp.findViewById(R.id.adViewLayout));

	//check payment
boolean showAds =FindMyCarPurchaseObserver.showAds(ctx);

	if(!(showAds))
		layout.setVisibility(View.GONE);
	else {
		 // Create an ad
	    AdView adView = new AdView(ctx, AdSize.BANNER, ADMOBID);

	    // Add the ad to the view.
	    if(layout!=null)
	    {
	    	  layout.removeAllViews();
	    	  layout.addView(adView);

			    // Initiate a generic request to load it with an ad
			    adView.loadAd(getAdRequest());
	    }

	}

}


	public static String getUniqueID(Activity ctx,boolean getall)
	{

		// Returns the device's ANDROID_ID behind an "a#" prefix.
		return "a#"+Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

	}


	/**
	 * Returns 0 for null, blank, non-numeric or out-of-range input; surrounding whitespace is
	 * trimmed first.
	 */
	public static long convertToLong(String num) {

	    long res=0;
	    try
	    {
	    	res = Long.parseLong(num.trim());
	    }   	catch (Exception ex) {}

	    return res;
	}
	 /**
	  * Removes spaces, slashes, dashes and parentheses, and turns a plus sign into "00". "++" is
	  * replaced first so it yields one "00" rather than two. For example, "+43 (1) 234-56" becomes
	  * "0043123456".
	  */
	 public static String parseTelefon(String tel)
	    {
	    	return tel.replace(" ","").replace("++","00").replace("+","00").replace("/","").replace("-","").replace("(","").replace(")","");
	    }

	/**
	 * For UK and US locales, distances over 1600 m are shown in miles and shorter ones in feet:
	 * 2000 m gives "1.24 mi" and 500 m gives "1640.42 ft". For other locales, distances over 1000
	 * m are shown in kilometres: 1500 m gives "1.5 km".
	 */
	public static String getMeters(double meters) {

		String unit="";
		String country = Locale.getDefault().getISO3Country();
		if(country.compareTo(Locale.UK.getISO3Country())==0 || country.compareTo(Locale.US.getISO3Country())==0) {
			if(meters>1600) {
				unit=" mi";
				meters = meters / 1609.344d;
			}
			else {
				unit=" ft";
				meters = meters * 3.280839895;
			}
		}
		else {
			unit=" m";
			if(meters>1000) {
				unit=" km";
				meters = meters / 1000d;
			}
		}
		// The pattern keeps one or two decimals and follows the default locale's decimal
		// separator.
		NumberFormat formatter = new DecimalFormat("#0.0#");

		return formatter.format(meters) +unit;
    }


}
