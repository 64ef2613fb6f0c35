/*
 * Fetches media listings and server requests through LibIMC on a background worker, then routes
 * each result to an OnCallback by its media type. It also opens playback activities and the
 * dialogs that server requests need. execute cancels any running Filler, tells the callback
 * onExecute, then starts a new Filler. The Filler fills an Opaque in place and, unless canceled,
 * dispatches it in onPostExecute. For request types, showRequest opens a dialog whose buttons call
 * execute again with the saved mrl plus the user's input, so one listing can pass through keyword
 * or login prompts before it completes. playVideo and playStream pick a player from shared
 * preferences and fall back to the built-in playback activities.
 */
package com.evrimex.sayler.mediacenter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class Media
{
	protected static final String TAG = "Media";
	// Media const
	public static final int FILTER_MEDIA = -1;
	public static final int FILTER_ALL = -2;
	// Media type
	public static final int MEDIA_TYPE_UNKNOWN = 0;
	/**
	 * These are values of Opaque.type after a fill, and onPostExecute dispatches on them. Types
	 * with no case there, such as unknown, photo, document and application, reach its default
	 * branch and are reported as a connection error.
	 */
	public static final int MEDIA_TYPE_FOLDER = 1;
	public static final int MEDIA_TYPE_VIRTUAL = 2;
	public static final int MEDIA_TYPE_PLAYLIST = 3;
	public static final int MEDIA_TYPE_STREAM = 4;
	public static final int MEDIA_TYPE_VIDEO = 5;
	public static final int MEDIA_TYPE_AUDIO = 6;
	public static final int MEDIA_TYPE_PLUGIN = 7;
	public static final int MEDIA_TYPE_PHOTO = 8;
	public static final int MEDIA_TYPE_DOCUMENT = 9;
	public static final int MEDIA_TYPE_APPLICATION = 10;
	// Video player
	public static final int MEDIA_TYPE_VIDEOPLAYBACK = 100;
	// Requests
	public static final int MEDIA_TYPE_REQUEST_AUTHORIZATION    = 200;
	/**
	 * Request types ask the user for something instead of carrying content. Keyword, login,
	 * select, msgbox, error and authorization open a dialog through showRequest, while setup and
	 * refresh go straight to the callback.
	 */
	public static final int MEDIA_TYPE_REQUEST_REFRESH          = 81;
	public static final int MEDIA_TYPE_REQUEST_SETUP            = 80;
	public static final int MEDIA_TYPE_REQUEST_ERROR            = 54;
	public static final int MEDIA_TYPE_REQUEST_MSGBOX           = 53;
	public static final int MEDIA_TYPE_REQUEST_SELECT           = 52;
	public static final int MEDIA_TYPE_REQUEST_LOGIN            = 51;
	public static final int MEDIA_TYPE_REQUEST_KEYWORD          = 50;
	// View types
	public static final int VIEW_SIMPLE = 0;
	public static final int VIEW_LIST = 1;
	public static final int VIEW_GRID = 2;
	public static final int VIEW_LARGE_GRID = 3;
	public static final int VIEW_POSTER = 4;
	public static final int VIEW_ANNOTATION = 5;
	// Strings
	public static final String TRUE = "true";
	// Intents
	public static final String EXTRA_LIST = "LIST"; 
	/**
	 * Intent extra keys read by the playback activities started in playVideo, playStream and the
	 * broadcast receiver.
	 */
	public static final String EXTRA_OPAQUE = "OPAQUE"; 
	public static final String EXTRA_POSITION = "POSITION";
	public static final String EXTRA_TITLE = "TITLE";
	public static final String EXTRA_URL = "URL";
	// Protocols
	public static final String HOME = "services://";
	public static final String FILEMANAGER = "device://";
	public static final String NET = "smb://";
	public static final String FTP = "ftp://";
	public static final String RECENTLY = "recently://";
	public static final String DIRECT = "direct";
	// attributes
	public static final String ID = "id";
	/**
	 * Keys into Opaque.values. After each fill, Filler writes TITLE and MRL, and the request
	 * dialogs read them back to build the next mrl.
	 */
	public static final String LABEL = "label";
	public static final String MRL = "mrl";
	public static final String NEXT = "next";
	public static final String POSTER = "poster";
	public static final String PREVIOUS = "previous";
	public static final String SERVER = "server";
	public static final String TITLE = "title";
	public static final String TYPE = "type";
	public static final String URL = "url";
	public static final String VIEW = "view";
	public static final String NAME = "name";
	public static final String META = "meta";
	public static final String SEEKABLE = "seekable";
	// description
	public static final String DESCRIPTION = "description";
	public static final String IMAGE = "image";
	// login/error
	public static final String USERNAME = "username";
	/**
	 * Keys that the login, error and message dialogs read from Opaque.values.
	 */
	public static final String PASSWORD = "password";
	public static final String ERROR = "error";
	public static final String MESSAGE = "message";
	// interface
	public interface OnCallback
	{
		/**
		 * execute calls this on the caller's side before the worker starts. The other methods are
		 * called from Filler.onPostExecute, at most one per fill and none if that fill was
		 * canceled.
		 */
		public void onExecute(Opaque opaque);
		public void onCanceled();
		public void onComplete(Opaque opaque);
		public void onAudio(Opaque opaque);
		public void onVideo(Opaque opaque);
		public void onStream(Opaque opaque);
		public void onError(String error);
		/**
		 * Receives opaque.url from a setup request.
		 */
		public void onPreferences(String url);
		/**
		 * Receives opaque.position from a refresh request as the interval.
		 */
		public void onRefresh(int interval);
	};
	/**
	 * Must be set before execute or any playback dispatch, because it is called without a null
	 * check; the one-argument constructor leaves it null.
	 */
	private OnCallback 				mCallback = null;
	/**
	 * The most recent worker, kept so the next execute or cancel can flag it.
	 */
	private Filler 					mFiller = null;
	private SharedPreferences 		mShared = null;
	private Context 				mContext = null;
	/**
	 * Read when execute builds a Filler, so setFilter only affects fills started afterwards.
	 */
	private int 					mFilter = FILTER_MEDIA;
	public Media(Context context)
	{
		init(context, null);
	}
	public Media(Context context, OnCallback callback)
	{
		init(context, callback);
	}
	protected void init(Context context, OnCallback callback)
	{
		mContext = context;
		// The preferences are read later to choose the video and stream players.
		mShared = PreferenceManager.getDefaultSharedPreferences(context);
		mCallback = callback;
	}
	public void setOnCallback(OnCallback callback)
	{
		mCallback = callback;
	}
	public OnCallback getCallback()
	{
		return mCallback;
	}
	public Context getContext()
	{
		return mContext;
	}
	/**
	 * Appends playback progress to mrl as query parameters and passes the result to LibIMC.event;
	 * nothing is sent if mrl or action is null. Time and duration are divided by 1000 with integer
	 * division, while percent uses the raw values. For time 90000 and duration 180000 the suffix
	 * is &time=90&percent=50&duration=180 after the action.
	 */
	public void event(String mrl, String action, int time, int duration)
	{
		if(mrl != null && action != null)
		{
			mrl += "&action=" + action;
			mrl += "&time=" + String.valueOf(time / 1000);
			// A duration of zero or less gives percent 0 instead of a division by zero.
			mrl += "&percent=" + String.valueOf(duration > 0? time * 100 / duration : 0);
			mrl += "&duration=" + String.valueOf(duration / 1000);
			LibIMC.event(mrl);
		}
	}
	public void setFilter(int filter)
	{
		mFilter = filter;
	}
	public int getFilter()
	{
		return mFilter;
	}
	/**
	 * Starts a new fill and abandons the previous one. The old Filler is only flagged, so its
	 * LibIMC.fill may still run to the end, but onPostExecute drops its result.
	 */
	public void execute(String mrl, String title, int position, boolean force, int type)
	{
		// Login requests carry the password in the mrl; keep it out of the log
		String logged = mrl != null ? mrl.replaceAll("password=[^&]*", "password=***") : null;
		Log.i(TAG, "Execute " + logged + " position " + String.valueOf(position));
		// Cancelling before mFiller is replaced keeps an older result from reaching the callback
		// after this request has started.
		cancel();
		Opaque opaque = new Opaque(mrl, title, position, force, type);
		mCallback.onExecute(opaque);
		mFiller = new Filler(opaque, mFilter);
		mFiller.execute();
	}
	/**
	 * Does nothing before the first execute; on a finished Filler it only sets the flag.
	 */
	public void cancel()
	{
		if(mFiller != null)
			mFiller.cancel();
	}
	/**
	 * Opens opaque.url in the player chosen by prefs_videoplayer, and does nothing for a null or
	 * empty url. The value "mxplayer" tries two external packages in turn, and "system" asks for
	 * any video/mpeg handler. If those fail, or the preference is "internal" or any other value,
	 * control falls through to the built-in Playback activity with the whole list and the
	 * position.
	 */
	public void playVideo(ArrayList<Item> list, Opaque opaque)
	{
		if(opaque.url != null && opaque.url.length() > 0)
		{
			String playerType = mShared.getString("prefs_videoplayer", "internal");
			if("mxplayer".equals(playerType))
			{
				Uri uri = Uri.parse(LibIMC.getUrl(opaque.url));
				String mime = LibIMC.getMimeType(opaque.url);
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				// A MIME type is attached only when it is known and more specific than
				// application/octet-stream; otherwise the URI is set alone.
				if(mime != null && !mime.equals("application/octet-stream"))
				{
					Log.v(TAG, "MX setDataAndType " + opaque.url + " " + mime);
					intent.setDataAndType(uri, mime);
				}
				else
				{
					Log.v(TAG, "MX setData " + opaque.url);
					intent.setData(uri);
				}
				intent.putExtra("decode_mode", (byte) 1);
			    intent.putExtra("fast_mode", true);
				intent.putExtra("title", opaque.title);
				intent.putExtra("position", 0);
				intent.putExtra("return_result", false);
				// NEW_TASK is needed because mContext may not be an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	try 
		    	{
		    		// Each failed start is caught, so the second package and then the built-in
		    		// player get their turn.
		    		intent.setPackage("com.mxtech.videoplayer.pro");
		    		mContext.startActivity(intent);
		    		return;
		    	} 
		    	catch (ActivityNotFoundException e) 
		    	{
		    		Log.e(TAG, "Can't find MX Video Player Pro");
		    		try
		    		{
		    			intent.setPackage("com.mxtech.videoplayer.ad");
		    			mContext.startActivity(intent);
		    			return;
		    		}
		    		catch (ActivityNotFoundException ee)
		    		{
		    			Log.e(TAG, "Can't find MX Video Player");	    		
		    		}
		    	}		    	
			}
			else if("system".equals(playerType))
			{
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try
				{
					intent.setDataAndType(Uri.parse(LibIMC.getUrl(opaque.url)), "video/mpeg");
			    	mContext.startActivity(intent);
			    	return;
				}
				catch(ActivityNotFoundException e)
				{
					Log.e(TAG, "Can't find system video player");	    				    					
				}			
			}
			// Reached only when no external player started. CLEAR_TOP reuses a Playback already in
			// the task instead of stacking another one.
			Intent intent = new Intent(mContext, Playback.class);
			intent.putParcelableArrayListExtra(EXTRA_LIST, list);
			intent.putExtra(EXTRA_POSITION, opaque.position);
			intent.putExtra(EXTRA_OPAQUE, opaque);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(intent);
		}
	}
	public void playStream(ArrayList<Item> list, Opaque opaque)
	{
		if(opaque.url != null && opaque.url.length() > 0)
		{
			String playerType = mShared.getString("prefs_streamplayer", "internal");
			if("mxplayer".equals(playerType))
			{
				Uri uri = Uri.parse(LibIMC.getUrl(opaque.url));
				String mime = LibIMC.getMimeType(opaque.url);
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				if(mime != null && !mime.equals("application/octet-stream"))
				{
					Log.v(TAG, "MX setDataAndType " + opaque.url + " " + mime);

					intent.setDataAndType(uri, mime);
				}
				else
				{
					Log.v(TAG, "MX setData " + opaque.url);
					intent.setDataAndType(uri, "video/*");						
				}
				intent.putExtra("decode_mode", (byte) 1);
				intent.putExtra("fast_mode", true);
				intent.putExtra("title", opaque.title);
				intent.putExtra("position", 0);
				intent.putExtra("return_result", false);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	try 
		    	{
		    		intent.setPackage("com.mxtech.videoplayer.pro");
		    		mContext.startActivity(intent);
		    		return;
		    	} 
		    	catch (ActivityNotFoundException e) 
		    	{
		    		Log.e(TAG, "Can't find MX Video Player Pro");
		    		try
		    		{
		    			intent.setPackage("com.mxtech.videoplayer.ad");
		    			mContext.startActivity(intent);
		    			return;
		    		}
		    		catch (ActivityNotFoundException ee)
		    		{
		    			Log.e(TAG, "Can't find MX Video Player");	    		
		    		}
		    	}
			}
			else if("system".equals(playerType))
			{
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try
				{
					intent.setDataAndType(Uri.parse(LibIMC.getUrl(opaque.url)), "video/mpeg");
			    	mContext.startActivity(intent);
			    	return;
				}
				catch(ActivityNotFoundException e)
				{
					Log.e(TAG, "Can't find system stream player");	    				    					
				}			
			}
			Intent intent = new Intent(mContext, TVPlayback.class);
			intent.putParcelableArrayListExtra(EXTRA_LIST, list);
			intent.putExtra(EXTRA_POSITION, opaque.position);
			intent.putExtra(EXTRA_OPAQUE, opaque);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(intent);
		}
	}	
	/**
	 * The worker for one execute call, which owns its Opaque. Its cancel flag is guarded by the
	 * Filler's own monitor because cancel and the flag checks can run on different threads.
	 */
	class Filler extends AsyncWorker
	{
		private Opaque 		opaque = null;
		private boolean		canceled = false;
		private int			filter;
		public Filler(Opaque opaque, int filter)
		{
			this.opaque = opaque;
			this.filter = filter;
		}
		public void cancel()
		{
			synchronized(this)
			{
				canceled = true;
			}
		}
		public boolean isCanceled()
		{
			synchronized(this)
			{
				return canceled;
			}
		}
		@Override
		public boolean doInBackground() 
		{
			// Fills opaque in place. The title and url from construction are then copied into
			// values so that a request dialog can rebuild the next mrl; video playback results
			// keep their values untouched.
			LibIMC.fill(opaque, filter);
			if(opaque.values != null && opaque.type != MEDIA_TYPE_VIDEOPLAYBACK)
			{
				opaque.values.put(TITLE, opaque.title);
				opaque.values.put(MRL, opaque.url);
			}
			// Reports false if cancel arrived during the fill, and onPostExecute checks the flag
			// again on its own.
			return !isCanceled();
		}
		@Override
		public void onPostExecute() 
		{
			// A canceled Filler ends here without any callback.
			if(!isCanceled())
			{
				switch(opaque.type)
				{
					case(MEDIA_TYPE_FOLDER):
					case(MEDIA_TYPE_VIRTUAL):
					case(MEDIA_TYPE_PLAYLIST):
					case(MEDIA_TYPE_PLUGIN):
						// A container type that comes back with no item list is treated as a
						// failed connection.
						if(opaque.items != null)
							mCallback.onComplete(opaque);
						else
							mCallback.onError(mContext.getString(R.string.error_connection));
					break;
					case(MEDIA_TYPE_AUDIO):
						mCallback.onAudio(opaque);
					break;
					case(MEDIA_TYPE_VIDEO):
						opaque.linked = false;
						mCallback.onVideo(opaque);
					break;
					case(MEDIA_TYPE_VIDEOPLAYBACK):
						opaque.linked = false;
						mCallback.onVideo(opaque);
					break;					
					case(MEDIA_TYPE_STREAM):
						opaque.linked = false;
						mCallback.onStream(opaque);
					break;
					case(MEDIA_TYPE_REQUEST_LOGIN):
					case(MEDIA_TYPE_REQUEST_MSGBOX):
					case(MEDIA_TYPE_REQUEST_ERROR):
					case(MEDIA_TYPE_REQUEST_KEYWORD):
					case(MEDIA_TYPE_REQUEST_SELECT):
					case(MEDIA_TYPE_REQUEST_AUTHORIZATION):
						// The callback hears onCanceled instead of a result, then the matching
						// dialog opens; its buttons may call execute again.
						mCallback.onCanceled();
						showRequest(opaque);
					break;
					case(MEDIA_TYPE_REQUEST_SETUP):
						mCallback.onPreferences(opaque.url);
					break;
					case(MEDIA_TYPE_REQUEST_REFRESH):
						mCallback.onRefresh(opaque.position);
					break;
					default:
						mCallback.onError(mContext.getString(R.string.error_connection));
					break;
				}
			}
		}
	}
	/**
	 * Returns an empty string when values is null, otherwise String.valueOf of the stored entry.
	 */
	private String getAttribute(HashMap<String, String> values, String key)
	{
		return (values != null? String.valueOf(values.get(key)) : "");
	}
	/**
	 * Builds one dialog for each request type, and any other type opens nothing. Each dialog reads
	 * its texts from opaque.values, so it depends on Filler having stored TITLE and MRL there.
	 */
	protected void showRequest(final Opaque opaque)
	{
		switch(opaque.type)
		{
			case(MEDIA_TYPE_REQUEST_KEYWORD):
				MessageDialog alert = new MessageDialog(mContext);
				alert.setTitle(getAttribute(opaque.values, MESSAGE));
				final EditText input = new EditText(mContext);
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				alert.setView(input);
				alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
	    			{
						String title = getAttribute(opaque.values, TITLE);
						String mrl = String.valueOf(input.getText().toString());
						int position = opaque.position;
						// Re-runs the saved mrl with &keyword= and the typed text, keeping the
						// saved title and position.
						execute(getAttribute(opaque.values, MRL) + "&keyword=" + mrl, title, position, false, FILTER_MEDIA);
	    			}
				});
				alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
	    			{
						dialog.cancel();
	    			}
				});
				alert.show();
			break;
			case(MEDIA_TYPE_REQUEST_LOGIN):
				MessageDialog alertLogin = new MessageDialog(mContext);
				alertLogin.setTitle(R.string.authorization);
				// The login layout must hold the message, username, password and error views
				// looked up below, or the calls on them fail.
				View inflater = alertLogin.inflate(R.layout.login);
				TextView message = (TextView) inflater.findViewById(R.id.login_message);
				message.setText(getAttribute(opaque.values, MESSAGE));
				final EditText username = (EditText) inflater.findViewById(R.id.login_username);
				username.setText(getAttribute(opaque.values, USERNAME));
				final EditText password = (EditText) inflater.findViewById(R.id.login_password);
				password.setText(getAttribute(opaque.values, PASSWORD));
				TextView error = (TextView) inflater.findViewById(R.id.login_error);
				error.setText(getAttribute(opaque.values, ERROR));
				alertLogin.setView(inflater);
				alertLogin.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
	    			{
						String user = String.valueOf(username.getText().toString());
						String pass = String.valueOf(password.getText().toString());
						String title = getAttribute(opaque.values, TITLE);						
						// The credentials go back as query parameters on the saved mrl, and the
						// next fill may answer with another login request carrying an error
						// message.
						String mrl = getAttribute(opaque.values, MRL) + "&username=" + user + "&password=" + pass;
						int position = opaque.position;
						execute(mrl, title, position, false, FILTER_MEDIA);
	    			}
				});
				alertLogin.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
	    			{
						dialog.cancel();
	    			}
				});
				alertLogin.show();
			break;
			case(MEDIA_TYPE_REQUEST_SELECT):
				// A select request with no items shows nothing.
				if(opaque.items != null)
				{
					MessageDialog alertSelect = new MessageDialog(mContext);
					alertSelect.setTitle(getAttribute(opaque.values, MESSAGE));
					String[] items = new String[opaque.items.size()];
					for(int i = 0; i < opaque.items.size(); i++)
						items[i] = opaque.items.get(i).title;
					alertSelect.setItems(items, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// The chosen item's url and title start a new execute, with -1 as both
							// the position and the last argument.
							execute(opaque.items.get(which).url, opaque.items.get(which).title, -1, false, -1);
						}
					});
					alertSelect.show();
				}
			break;
			case(MEDIA_TYPE_REQUEST_MSGBOX):
				MessageDialog alertMsgBox = new MessageDialog(mContext);
				alertMsgBox.setTitle(R.string.message);
				alertMsgBox.setMessage(getAttribute(opaque.values, MESSAGE));
				alertMsgBox.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
				alertMsgBox.show();
			break;
			case(MEDIA_TYPE_REQUEST_ERROR):
				MessageDialog alertError = new MessageDialog(mContext);
				alertError.setTitle(R.string.error);
				// The root of the error layout must be a TextView, because the inflated view is
				// cast directly.
				TextView viewError = (TextView) alertError.inflate(R.layout.error);
				viewError.setText(getAttribute(opaque.values, MESSAGE));
				alertError.setView(viewError);
				alertError.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						dialog.cancel();
					}
				});
				alertError.show();
			break;
			case(MEDIA_TYPE_REQUEST_AUTHORIZATION):
				MessageDialog alertAuthorization = new MessageDialog(mContext);
				alertAuthorization.setTitle(R.string.authorization);
				// Reuses the login layout but fills in only the username and password fields.
				View viewAuthorization = alertAuthorization.inflate(R.layout.login);
				final EditText auth_user = (EditText) viewAuthorization.findViewById(R.id.login_username);
				auth_user.setText(getAttribute(opaque.values, USERNAME));
				final EditText auth_pass = (EditText) viewAuthorization.findViewById(R.id.login_password);
				auth_pass.setText(getAttribute(opaque.values, PASSWORD));
				alertAuthorization.setView(viewAuthorization);
				alertAuthorization.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
	    			{
					}
	    			});
				alertAuthorization.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
				{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							dialog.cancel();
						}
				 });
				alertAuthorization.show();
				break;
		}		
	}
};
