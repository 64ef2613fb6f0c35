package com.evrimex.sayler.mediacenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evrimex.sayler.mediacenter.widget.AudioWidget;

import java.util.ArrayList;
import java.util.HashMap;

import jcifs.Config;

/**
 * Acts both as the preference-change listener and as the callback target of its own Media
 * instance, so results of every execute started through mMedia come back to the methods at the end
 * of this class.
 */
public class FileManager extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, Media.OnCallback {
	protected final static String TAG = "FileManager";
	/**
	 * Bundle key under which onSaveInstanceState stores the TopView history list and onCreate
	 * reads it back.
	 */
	protected final static String HISTORY = "history";
	/**
	 * Preference key for the view mode. switchView treats 2 as grid, 3 as large grid and any other
	 * value as list; onCreate defaults it to 1.
	 */
	protected final static String VIEW_MODE = "filemanager_view";
	/**
	 * Preference key for the Media filter code. onCreate defaults it to -1, which updateFilterText
	 * labels as the media filter.
	 */
	protected final static String FILTER_MODE = "filter_mode";

	static {
		// Runs once when the class loads, before any instance exists, so these jcifs settings are
		// process-wide. The domain, user and password are set separately from preferences in
		// onCreate and onSharedPreferenceChanged.
		Config.setProperty( "jcifs.smb.client.useExtendedSecurity", "true" );
		Config.setProperty( "jcifs.smb.lmCompatibility", "3" );
		Config.setProperty( "jcifs.netbios.soTimeout", "10000" );
		Config.setProperty( "jcifs.encoding", "UTF8" );
	}

	/**
	 * Replaced by switchView on every completed listing. It stays null until the first onComplete,
	 * and methods that read it assume a listing has already arrived.
	 */
	private ParentAdapter mAdapter;
	private ListView mListView;
	private GridView mGridView;
	private TopView mTopView;
	private TextView mMessageView;
	private TextView mPositionView;
	private AudioWidget mAudioView;
	private Resources mResources;
	/**
	 * The most recent successful listing from Media. Its items back the adapter and also serve as
	 * the playlist for playVideo, playStream and playAudio when an entry inside the folder is
	 * played.
	 */
	private Opaque mOpaque = null;
	/**
	 * Index of the last clicked, long-pressed or selected entry. showOptionMenu reads it, and
	 * getItemPosition falls back to it for unknown view modes.
	 */
	private int mPosition = 0;
	/**
	 * Current view mode. Values 0 and 1 use mListView, and 2 and 3 use mGridView. onCreate
	 * overwrites the initial 0 from preferences before any listing is shown.
	 */
	private int mView = 0;
	private SharedPreferences mShared;
	private Handler mHandler = new Handler();
	private Runnable mNotification;
	private Media mMedia = null;
	/**
	 * Shown in onExecute and dismissed by each result callback. Cancelling it by the user also
	 * cancels the running Media request.
	 */
	private WaitDialog mProgressDialog;
	private ProgressBar mWaitView;
	/**
	 * Reacts to storage being mounted or unmounted. It reloads only when the history holds just
	 * the root entry, so a user deep inside a folder is not pulled back.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			if( mTopView.size() == 1 ) {
				mProgressDialog.dismiss();
				Top top = mTopView.getLastTop();
				// Passes a null title and index 0 to reload the root. Because refresh is true,
				// onComplete does not push a second root entry.
				mMedia.execute( top.url, null, top.position, true, 0 );
			}
		}
	};

    /**
     * Binds the views, wires all listeners, applies SMB credentials, creates mMedia, restores the
     * filter, view mode and history, and finally loads the last history entry. That load must come
     * last because its callbacks use the views, the adapter listeners and the progress dialog set
     * up above.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

		// Makes the hardware volume keys adjust music volume while this screen is in front, which
		// matches the AudioWidget playback.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		setContentView( R.layout.filemanager );
        mTopView = (TopView)findViewById( R.id.filemanager_top );
        mMessageView = (TextView)findViewById( R.id.filemanager_message );
        mPositionView = (TextView)findViewById( R.id.filemanager_position );
        mListView = (ListView)findViewById( R.id.filemanager_listview );
        mGridView = (GridView)findViewById( R.id.filemanager_gridview );
        mAudioView = (AudioWidget)findViewById( R.id.filemanager_audiowidget );
        mWaitView = (ProgressBar)findViewById( R.id.filemanager_wait );
        
        ((ImageView)findViewById( R.id.filemanager_logo )).setOnClickListener( new View.OnClickListener() {
	        @Override
	        public void onClick( View v ) {
				showMenu();
	        }
        });
        
        ((Button)findViewById( R.id.filemanager_button_menu )).setOnClickListener( new View.OnClickListener() {
	        @Override
	        public void onClick( View v ) {
				showMenu();
	        }
        });
        
        // Tapping an entry in the history bar re-executes its url with refresh set and with its
        // own history index. onComplete then drops the entries after it instead of adding a new
        // one.
        mTopView.setOnClickListener( new TopView.OnClickListener() {
	        @Override
	        public void onClick( Top top ) {
	        		mMedia.execute( top.url, top.title, top.position, true, top.index );
	        }
        });

		mShared = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );
		// From here on, any preference change re-applies the jcifs credentials through
		// onSharedPreferenceChanged.
		mShared.registerOnSharedPreferenceChangeListener( this );
        mResources = getResources();

		// Without stored values, the domain and password are empty and the user name is "guest".
		// These must be set before mMedia opens any SMB location.
		Config.setProperty( "jcifs.smb.client.domain", mShared.getString( "net_domain", "" ) );
		Config.setProperty( "jcifs.smb.client.username", mShared.getString( "net_username", "guest" ) );
		Config.setProperty( "jcifs.smb.client.password", mShared.getString( "net_password", "" ) );
		
		mMedia = new Media( this );
        mMedia.setOnCallback( this );
        // The stored filter is applied to Media before the first execute, so the first listing is
        // already filtered, and the label is updated to match.
        int filter = mShared.getInt( FILTER_MODE, -1 );
        mMedia.setFilter( filter );
        updateFilterText( filter );

        // Shared by the list and the grid. It chooses among launching an external app, showing a
        // choice dialog, or asking Media to open the entry. Every case that does not return ends
        // in the execute call at the bottom.
        AdapterView.OnItemClickListener onClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> p, View v, int position, long id ) {
            	// The position is stored before anything else, because the dialog buttons and the
            	// option menu later read mPosition rather than the clicked index.
            	mPosition = position;
        		updateTopText( position );	
            	final Item item = (Item)mAdapter.getItem( position );

    			switch( item.type ) {
    			// Types 0, 8, 9 and 10 are handed to any app that handles ACTION_VIEW with the
    			// MIME type from Util.getMime. If no such app exists, the error is logged and
    			// control falls through to mMedia.execute.
    			case 0:
    			case 8:
    			case 9:
    			case 10:
        			Intent intent = new Intent( Intent.ACTION_VIEW ); 
        			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
    				String mime = Util.getMime( item.url );
    				
    				try {
	    				intent.setDataAndType( Uri.parse( LibIMC.getUrl( item.url ) ), mime );
	    	        	startActivity( intent );
	    				return;
    				} catch( ActivityNotFoundException e ) {
    					Log.e( TAG, "Can't find system application!" );
    				}
    				break;
    				
    			// For type 1, a non-null path from LibIMC.getBDFile offers three choices: play
    			// that path, open it in an external video player, or browse item.url as a folder.
    			// A null path skips the dialog and opens the entry through Media.
    			case 1:
    				final String path = LibIMC.getBDFile( item.url );
    				
    				if( path != null ) {
    		            MessageDialog dialog = new MessageDialog( FileManager.this );
    		            dialog.setMessage( item.getTitle() );
    	            	dialog.setPositiveButton( R.string.path_play, new DialogInterface.OnClickListener() {
    	        			@Override
    	        	        public void onClick( DialogInterface dialog, int which ) {
    	        				dialog.cancel();
    		        			// A position of -1 makes onVideo and onAudio build a one-item
    		        			// playlist instead of using the surrounding folder listing.
    		        			mMedia.execute( path, item.getTitle(), -1, false, -1 );
    	        			}
    	        		});
    	            	dialog.setNeutralButton( R.string.open_with, new DialogInterface.OnClickListener() {
    	        			@Override
    	        	        public void onClick( DialogInterface dialog, int which ) {
    	        				dialog.cancel();
    	    					// A separate Media instance is used, so its results do not touch
    	    					// the history, progress dialog or player of this screen. Only
    	    					// onVideo, and onStream through it, act; they send the native url
    	    					// to a system video player.
    	    					Media media = new Media( FileManager.this );
    	    					media.setOnCallback( new Media.OnCallback() {
    								@Override
    								public void onVideo( Opaque opaque ) {
    				        			Intent intent = new Intent( Intent.ACTION_VIEW ); 
    				        			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

    				        			try {
    				        				intent.setDataAndType( Uri.parse( LibIMC.getNativeUrl( opaque.url, false, null ) ), "video/*" );
    				        	        		startActivity( intent );
    				        			} catch( ActivityNotFoundException e ) {
    				        				Log.e( TAG, "Can't find system video player" );
    				        			}
    								}

    								@Override
    								public void onPreferences( String url ) {
    									
    								}

    								@Override
    								public void onError( String error ) {
    									
    								}

    								@Override
    								public void onExecute( Opaque opaque ) {
    									
    								}

    								@Override
    								public void onComplete( Opaque opaque ) {
    									
    								}

    								@Override
    								public void onCanceled() {
    									
    								}

									@Override
									public void onStream( Opaque opaque ) {
										onVideo( opaque );
									}

									@Override
									public void onRefresh( int index ) {
										
									}

									@Override
									public void onAudio( Opaque opaque ) {
										
									}
    			        		});
    	    					media.execute( path, item.getTitle(), mPosition, false, -1 );
    	        			}
    	        		});
    	            	dialog.setNegativeButton( R.string.path_open, new DialogInterface.OnClickListener() {
    	        			@Override
    	        	        public void onClick( DialogInterface dialog, int which ) {
    	        				dialog.cancel();
    							mMedia.execute( item.url, item.getTitle(), mPosition, false, -1 );
    	        			}
    	        		});
    					dialog.show();
    					return;
    				}
    				break;
    				
				// Handles links containing ".IMC.zip" that carry a "package=" parameter after the
				// first character. The text after the 8-character marker is turned into a url and
				// opened by any ACTION_VIEW handler. For "x?package=abc", pos is 2 and the
				// substring is "abc".
				default:
					if( item.url.contains( ".IMC.zip" ) ) {
						int pos = item.url.indexOf( "package=", 1 );
						
						// Because the search starts at index 1, pos is either -1 or at least 1, so
						// this test only checks that the marker was found.
						if( pos > 0 ) {
							String url = LibIMC.getUrl( item.url.substring( pos + 8 ) );
							Intent in = new Intent( Intent.ACTION_VIEW );
			        		in.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		    				
		    				try {
			    				in.setData( Uri.parse( url ) );
			    	        		startActivity( in );
			    				return;
		    				} catch( ActivityNotFoundException e ) {
		    					Log.e( TAG, "Can't find application! " + url );
		    				}
							
						}
					}	        				
    			}

				// Reached by folders and by every case above that did not launch something.
				// refresh is false and index -1, so onComplete pushes the result as a new history
				// entry and onExecute records the position on the current last entry.
				mMedia.execute( item.url, item.getTitle(), position, false, -1 );
            }
        };
        
        // Returns true to consume the long press, so the short-click handler does not also open
        // the entry.
        AdapterView.OnItemLongClickListener onLongClick = new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick( AdapterView<?> p, View v, int position, long id ) {
            	mPosition = position;
        		updateTopText( position );	
        		showOptionMenu();
				return true;
			}
        };

        // Follows keyboard or remote focus. The counter uses the widget's own selected position,
        // which is -1 when nothing is selected, and updateTopText ignores negative positions.
        AdapterView.OnItemSelectedListener onSelect = new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
	        		mPosition = position;
	        		updateTopText( getItemPosition() );	
	        }

	        @Override
	        public void onNothingSelected( AdapterView<?> parent ) {
	        		updateTopText( 0 );	
	        }
        };
        
        mListView.setOnItemClickListener( onClick );
        mListView.setOnItemLongClickListener( onLongClick );
        mListView.setOnItemSelectedListener( onSelect );
        
        mGridView.setOnItemClickListener( onClick );
        mGridView.setOnItemLongClickListener( onLongClick );
        mGridView.setOnItemSelectedListener( onSelect );

        // Loads the saved view mode before any listing arrives, so the first switchView call in
        // onComplete already uses it.
        mView = mShared.getInt( VIEW_MODE, 1 );
        
        // Each callback posts its view changes through runOnUiThread, so the widgets are touched
        // on the UI thread whichever thread calls it.
        mAudioView.setOnCallback( new AudioWidget.OnCallback() {
	        @Override
	        public void onPrepare() {
	        		FileManager.this.runOnUiThread( new Runnable() { 
		        		@Override
				    public void run() {
		        			mWaitView.setVisibility( View.VISIBLE );
				    }
	        		});
	        }

	        @Override
	        public void onPrepared() {
		        	FileManager.this.runOnUiThread( new Runnable() { 
			        		@Override
					    	public void run() {
			                    mWaitView.setVisibility( View.GONE );
			                    mAudioView.setVisibility( View.VISIBLE );
					    	}
		        	});
	        }

	        @Override
	        public void onError( final int code ) {
		        	FileManager.this.runOnUiThread( new Runnable() { 
		        		@Override
				        public void run() {
		        			mWaitView.setVisibility( View.INVISIBLE );
		        			
		        			// Code -1 reports a loading error and -2 a connection error; any other
		        			// code shows the generic error text.
		        			switch( code ) {
		        			case -1:
		        				showToast( FileManager.this.getString( R.string.error_loading ) );
		        				break;
		        			case -2:
		        				showToast( FileManager.this.getString( R.string.error_connection ) );
		        				break;
		        			default:
		        				showToast( FileManager.this.getString( R.string.error ) );
		        			}
				        }
		        	});
	        }

	        @Override
	        public void onComplete() {
		        	FileManager.this.runOnUiThread( new Runnable() { 
		        		@Override
				        public void run() { 		        
		        			mWaitView.setVisibility( View.GONE );
		        			mAudioView.setVisibility( View.GONE );
				        }
		        	});
	        }
        });
        
        IntentFilter filterStorage = new IntentFilter();
        filterStorage.addAction( Intent.ACTION_MEDIA_MOUNTED );
        filterStorage.addAction( Intent.ACTION_MEDIA_UNMOUNTED );
        // Mount and unmount broadcasts carry file: data, and a filter with these actions but no
        // scheme would not match them.
        filterStorage.addDataScheme( "file" );
        registerReceiver( mReceiver, filterStorage );

		mProgressDialog = new WaitDialog( this );
		mProgressDialog.setCancelable( true );
		// Cancelling the wait dialog, for example with back, stops the pending Media request so
		// that no late result updates the screen.
		mProgressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface dialog ) {
				Log.i( TAG, "progress dialog cancel has been invoked" );
				mMedia.cancel();
			}
		});

		// Restores the breadcrumb history saved in onSaveInstanceState. On a fresh start it stays
		// empty and the root is pushed below.
		if( savedInstanceState != null ) {
			ArrayList<Top> tops = savedInstanceState.getParcelableArrayList( HISTORY );
			mTopView.setItems( tops );
		}
		
		if( mTopView.size() == 0 )
			mTopView.add( null, "device://", 0, R.drawable.im_filemanager ); /* push root */

		Top top = mTopView.getLastTop();
		// Opens the last history entry with refresh set, so onComplete reuses the existing entry
		// rather than pushing it again.
		mMedia.execute( top.url, top.title, top.position, true, top.index );
    }

    /**
     * Cancels any pending request and stores the current selection in the last history entry, so
     * that after recreation onCreate reloads the same folder at the same item.
     */
    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
		mMedia.cancel();

        mTopView.setLastPosition( getItemPosition() );
		outState.putParcelableArrayList( HISTORY, mTopView.getItems() );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    /**
     * When the screen returns to the foreground, the adapter is asked to refresh its summaries.
     * The null check covers returning before the first listing arrived.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        if( mAdapter != null )
        		mAdapter.notifySummaryChanged();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Any activity started for a result that returns RESULT_OK, whatever the request code, makes
     * the current folder reload with its stored position.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
    	if( resultCode == RESULT_OK ) {
    		Top top = mTopView.getLastTop();
    		
    		if( top != null )
        		mMedia.execute( top.url, null, top.position, true, top.index );
    	}
    }

    /**
     * Returns the selected index of the visible widget for modes 0 to 3, and mPosition for any
     * other mode. In touch mode the widget usually reports -1, so callers must accept a negative
     * result.
     */
    private int getItemPosition() {
    		int position = mPosition;
    	
    		switch( mView ) {
    		case 0:
    		case 1:
    			position = mListView.getSelectedItemPosition();
    			break;
    		case 2:
    		case 3:
    			position = mGridView.getSelectedItemPosition();
    			break;
    		}
    		
    		return position;
    }

    /**
     * Out-of-range positions, including any position when the adapter is empty, are ignored, so
     * neither the widget nor mPosition changes.
     */
    private void setItemPosition( int position ) {
    	if( position >= 0 && position < mAdapter.getCount() ) {
    		switch( mView ) {
        		case 0:
        		case 1:
        			mListView.setSelection( position );
        			break;
        		case 2:
        		case 3:
        			mGridView.setSelection( position );
        			break;
	    	}
    		mPosition = position;
    	}
    }
    
    /**
     * Does nothing until a listing exists. It reads the selection first, then detaches both
     * widgets, builds a new adapter of the chosen kind over mOpaque.items and restores the
     * selection in the visible widget. Unknown modes get the list adapter, but mView still stores
     * the value passed in.
     */
    private void switchView( int view ) {
    	if( mOpaque != null ) {
	    	int selected = getItemPosition();
	
	    	if( mAdapter != null )
	    		mAdapter = null;
	    	
	    	mListView.setVisibility( View.GONE );
	    	mListView.setAdapter( null );
	    	mGridView.setVisibility( View.GONE );
	    	mGridView.setAdapter( null );
	    	
	   		switch( view ) {
	   		case 2:
	   	    	mAdapter = new GridAdapter( this, mOpaque.items, mOpaque.url );
	   	    	mGridView.setVisibility( View.VISIBLE );
	   	    	mGridView.setAdapter( mAdapter );
	   	    	mGridView.setSelection( selected );
	    		// Column counts come from integer resources, so they can differ per screen
	    		// configuration without code changes.
	    		mGridView.setNumColumns( mResources.getInteger( R.integer.grid_num ) );
	    		mGridView.requestFocus();
	    		break;
	    	case 3: 
	   	    	mAdapter = new LargeAdapter( this, mOpaque.items, mOpaque.url );
	   	    	mGridView.setVisibility( View.VISIBLE );
	   	    	mGridView.setAdapter( mAdapter );
	   	    	mGridView.setSelection( selected );
	    		mGridView.setNumColumns( mResources.getInteger( R.integer.large_num ) );
	    		mGridView.requestFocus();
	    		break;
			default:
				mAdapter = new ListAdapter( this, mOpaque.items, mOpaque.url );
		    	mListView.setVisibility( View.VISIBLE );
		    	mListView.setAdapter( mAdapter );
	    		mListView.setSelection( selected );
	    		mListView.requestFocus();
	    		break;
			}

	   		mAdapter.notifyDataSetChanged();
	    	mView = view;
    	}
    }
    
    /**
     * Shows a 1-based counter such as "5 / 10" for position 4 in a 10-entry listing. Negative
     * positions, as returned when nothing is selected, leave the text unchanged. It expects
     * mAdapter to be set.
     */
    public void updateTopText( int position ) {
    	if( position >= 0 ) {
	        int count = mAdapter.getCount();
	        
	    	mPositionView.setText( String.valueOf( position + 1 ) + " / " + String.valueOf( count ) );
    	}
    }
    
    /**
     * Maps the filter codes used by the menu to a label: -2 all, -1 media, 5 video, 6 audio, 8
     * photo and 9 document. Any other code clears the label.
     */
    private void updateFilterText( int filter ) {
    		switch( filter ) {
    		case -2:
    			mMessageView.setText( R.string.filter_all );
    			break;
    		case -1:
    			mMessageView.setText( R.string.filter_media );
    			break;
    		case 5:
    			mMessageView.setText( R.string.filter_video );
    			break;
    		case 6:
    			mMessageView.setText( R.string.filter_audio );
    			break;
    		case 8:
    			mMessageView.setText( R.string.filter_photo );
    			break;
    		case 9:
    			mMessageView.setText( R.string.filter_document );
    			break;
    		default:
    			mMessageView.setText( null );
    		}
    }
    
    /**
     * Applies the filter, persists it, updates the label and reloads the current folder. The
     * reload uses refresh with the entry's own index, so the history is not extended.
     */
    private void switchFilter( int filter ) {
    		mMedia.setFilter( filter );
    		
    		SharedPreferences.Editor editor = mShared.edit();
		editor.putInt( FILTER_MODE, filter );
		editor.commit();
		
		updateFilterText( filter );

   		Top top = mTopView.getLastTop();
   		mMedia.execute( top.url, null, top.position, true, top.index );
    }
    
    @SuppressLint("RtlHardcoded")
	private void showMenu() {
		MessageDialog dialog = new MessageDialog( this );
		final Top top = mTopView.getLastTop();
		
		if( "smb://".equals( top.url ) ) {
			dialog.addItem( R.string.add, 0, new MessageDialog.OnItemClickListener() {
				@Override
                public void onItemClick( MessageDialog.Item item, int which ) {
	            	MessageDialog edit = new MessageDialog( FileManager.this );
	            	edit.setTitle( R.string.share_add_title );
	            	edit.setMessage( R.string.share_message );
	    	
	            	View view = edit.inflate( R.layout.share );
	            	final TextView server = (TextView)view.findViewById( R.id.share_server );
	            	final TextView username = (TextView)view.findViewById( R.id.share_username );
	            	final TextView password = (TextView)view.findViewById( R.id.share_password );
	    	
	            	edit.setView( view );
	            	edit.setPositiveButton( R.string.edit_save, new DialogInterface.OnClickListener() {
	        			@Override
	        	        public void onClick( DialogInterface dialog, int which ) {
	        				dialog.cancel();
	        				
	        			    HashMap<String, String> values = new HashMap<String, String>();
	        			    values.put( "server", server.getText().toString() );
	        			    values.put( "username", username.getText().toString() );
	        			    values.put( "password", password.getText().toString() );
	        			    // Saves the new share with id 0L, then reloads the folder so the new
	        			    // entry appears. showOptionMenu offers edit and remove only for
	        			    // entries whose id is not 0.
	        			    LibIMC.set( "smb://", 0L, values );
	        			    mMedia.execute( top.url, null, top.position, true, top.index );
	        			}
	        		});
	            	
	            	edit.setNegativeButton( R.string.edit_cancel, new DialogInterface.OnClickListener() {
			    		@Override
			            public void onClick( DialogInterface dialog, int which ) {
				        dialog.cancel();
			    		}
	            	});

	            	edit.show();
                }
	        });
		}

		if( "ftp://".equals( top.url ) ) {
			dialog.addItem( R.string.add, 0, new MessageDialog.OnItemClickListener() {
				@Override
                public void onItemClick( MessageDialog.Item item, int which ) {
	            	MessageDialog edit = new MessageDialog( FileManager.this );
	            	edit.setTitle( R.string.share_add_title );
	            	edit.setMessage( R.string.share_ftp_message );
	    	
	            	View view = edit.inflate( R.layout.share );
	            	final TextView server = (TextView)view.findViewById( R.id.share_server );
	            	final TextView username = (TextView)view.findViewById( R.id.share_username );
	            	final TextView password = (TextView)view.findViewById( R.id.share_password );
	    	
	            	edit.setView( view );
	            	edit.setPositiveButton( R.string.edit_save, new DialogInterface.OnClickListener() {
	        			@Override
	        	        public void onClick( DialogInterface dialog, int which ) {
	        				dialog.cancel();
	        				
	        			    HashMap<String, String> values = new HashMap<String, String>();
	        			    values.put( "server", server.getText().toString() );
	        			    values.put( "username", username.getText().toString() );
	        			    values.put( "password", password.getText().toString() );
	        			    LibIMC.set( "ftp://", 0L, values );
	        			    mMedia.execute( top.url, null, top.position, true, top.index );
	        			}
	        		});
	            	
	            	edit.setNegativeButton( R.string.edit_cancel, new DialogInterface.OnClickListener() {
			    		@Override
			            public void onClick( DialogInterface dialog, int which ) {
				        dialog.cancel();
			    		}
	            	});

	            	edit.show();
                }
	        });
		}

		int color = getResources().getColor( R.color.yellow );
		
		// The current mode is drawn in yellow and the other gets -1. Only modes 1 and 2 can be
		// highlighted, so after mode 0 or 3 neither item is marked.
		dialog.addItem( R.string.file_view_list, 1, mView == 1 ? color : -1, new MessageDialog.OnItemClickListener() {
				@Override
                public void onItemClick( MessageDialog.Item item, int which ) {
					switchView( 1 );
		        	SharedPreferences.Editor editor = mShared.edit();
		    		editor.putInt( VIEW_MODE, 1 );
		    		editor.commit();
				}
		});
        
        dialog.addItem( R.string.file_view_grid, 3, mView == 2 ? color : -1, new MessageDialog.OnItemClickListener() {
			@Override
            public void onItemClick( MessageDialog.Item item, int which ) {
				switchView( 2 );
				SharedPreferences.Editor editor = mShared.edit();
	    		editor.putInt( VIEW_MODE, 2 );
	    		editor.commit();
			}
		});

        if( mTopView.size() > 1 && !"smb://".equals( top.url ) ) {
        	int filter = mMedia.getFilter();
        	
        	// Each filter item highlights itself when it matches the current Media filter, and
        	// selecting it goes through switchFilter, which reloads the folder.
        	dialog.addItem( R.string.filter_all, 1, filter == -2 ? color : -1, new MessageDialog.OnItemClickListener() {
    			@Override
                public void onItemClick( MessageDialog.Item item, int which ) {
    				switchFilter( -2 );
    			}
    		});
        	
        	dialog.addItem( R.string.filter_media, 2, filter == -1 ? color : -1, new MessageDialog.OnItemClickListener() {
    			@Override
                public void onItemClick( MessageDialog.Item item, int which ) {
    				switchFilter( -1 );
    			}
    		});
    		
	        dialog.addItem( R.string.filter_video, 2, filter == 5 ? color : -1, new MessageDialog.OnItemClickListener() {
	        		@Override
	                public void onItemClick( MessageDialog.Item item, int which ) {
	        			switchFilter( 5 );
	        		}
        		});
	    		
	        dialog.addItem( R.string.filter_audio, 2, filter == 6 ? color : -1, new MessageDialog.OnItemClickListener() {
	    			@Override
	                public void onItemClick( MessageDialog.Item item, int which ) {
	    				switchFilter( 6 );
	    			}
    		});
        	
	        dialog.addItem( R.string.filter_photo, 2, filter == 8 ? color : -1, new MessageDialog.OnItemClickListener() {
	    			@Override
	                public void onItemClick( MessageDialog.Item item, int which ) {
	    				switchFilter( 8 );
	    			}
	        });
        	
	        dialog.addItem( R.string.filter_document, 3, filter == 9 ? color : -1, new MessageDialog.OnItemClickListener() {
	    			@Override
	                public void onItemClick( MessageDialog.Item item, int which ) {
	    				switchFilter( 9 );
	    			}
	    	});
        }
        
        dialog.addItem( R.string.settings, 0, new MessageDialog.OnItemClickListener() {
			@Override
            public void onItemClick(MessageDialog.Item item, int which) {
				startActivity( new Intent( FileManager.this, Preferences.class ) );
			}
		});        

        dialog.addItem( R.string.quit, 0, new MessageDialog.OnItemClickListener() {
			@Override
            public void onItemClick(MessageDialog.Item item, int which) {
				// Releases the library before finishing, as onBackPressed also does when leaving
				// from the root.
				LibIMC.release();
				finish();
			}
		});
        
        // Sets the dialog's window gravity before it is shown, so the menu opens at the bottom
        // right, near the menu button.
        dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.RIGHT;
		dialog.show();
	}
	
	/**
	 * The menu key and the home key both open the custom menu and consume the event. Every other
	 * key, including back, keeps the default handling.
	 */
	@Override
    public boolean onKeyDown( int keyCode, KeyEvent msg ) {
		boolean result = false;

		switch( keyCode ) {
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_MOVE_HOME:
			showMenu();
			result = true;
			break;

		default: 
			result = super.onKeyDown( keyCode, msg );
			break;
		}

		return result;
    }
	
    /**
     * Returning false stops the system options menu from appearing, leaving the dialog from
     * showMenu as the only menu.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
    		return false;
    }
	
    /**
     * Unregisters the storage receiver and the preference listener that onCreate registered, and
     * stops pending work and audio before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver( mReceiver );
		mProgressDialog.dismiss();
        mMedia.cancel();
        mAudioView.release();
        mShared.unregisterOnSharedPreferenceChangeListener( this );

        super.onDestroy();
    }

	/**
	 * Builds the per-entry action dialog for mPosition, returning early if that index is past the
	 * end of the current listing. "Open" plus, depending on type and location, "Open with", "Edit"
	 * and "Remove" are added.
	 */
	private void showOptionMenu() {
        if( mPosition >= mAdapter.getCount() )
        		return;

		final Item item = (Item)mAdapter.getItem( mPosition );
        MessageDialog dialog = new MessageDialog( this );
        dialog.setTitle( R.string.action );
        dialog.addItem( R.string.open, 0, new MessageDialog.OnItemClickListener() {
        		@Override
			public void onItemClick( MessageDialog.Item it, int which ) {
    				// Type 0 entries first try any external app with the native url and no MIME
    				// type. If none is found, or for other types, the entry opens through mMedia
    				// as a normal click would.
    				if( item.type == 0 ) {
	    				Intent intent = new Intent( Intent.ACTION_VIEW ); 
	    				intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
	
	    				try {
	    					intent.setDataAndType( Uri.parse( LibIMC.getNativeUrl( item.url, false, null ) ), null );
	        	        		startActivity( intent );
	    					return;
	    				} catch( ActivityNotFoundException e ) {
	    					Log.e( TAG, "Can't find system application!" );
	    				}
	    			}
    				
    				mMedia.execute( item.url, item.getTitle(), mPosition, false, -1 );
			}
			});

        if( item.type == 6 || item.type == 5 || item.type == 4 || item.type == 3 ) {
        		dialog.addItem( getString( R.string.open_with ) + "...", 0, new MessageDialog.OnItemClickListener() {
				@Override
				public void onItemClick(MessageDialog.Item it, int which) {
					Media media = new Media( FileManager.this );
					media.setOnCallback( new Media.OnCallback() {
						@Override
						public void onVideo( Opaque opaque ) {
		        			Intent intent = new Intent( Intent.ACTION_VIEW ); 
		        			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

		        			try {
		        				intent.setDataAndType( Uri.parse( LibIMC.getNativeUrl( opaque.url, false, null ) ), "video/*" );
		        	        		startActivity( intent );
		        			} catch( ActivityNotFoundException e ) {
		        				Log.e( TAG, "Can't find system video player" );
		        			}
						}

						@Override
						public void onPreferences( String url ) {
							
						}

						@Override
						public void onError( String error ) {
							
						}

						@Override
						public void onExecute( Opaque opaque ) {
							
						}

						@Override
						public void onComplete( Opaque opaque ) {
							
						}

						@Override
						public void onCanceled() {
							
						}

						@Override
						public void onStream( Opaque opaque ) {
							onVideo( opaque );
						}

						@Override
						public void onRefresh( int index ) {
							
						}

						@Override
						public void onAudio( Opaque opaque ) {
		        			Intent intent = new Intent( Intent.ACTION_VIEW ); 
		        			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

		        			try {
		        				intent.setDataAndType( Uri.parse( LibIMC.getNativeUrl( opaque.url, false, null ) ), "audio/*" );
		        	        		startActivity( intent );
		        			} catch( ActivityNotFoundException e ) {
		        				Log.e( TAG, "Can't find system video player" );
		        			}
						}
					});
					media.execute( item.url, item.getTitle(), mPosition, false, -1 );
				}
			});
        }

		final Top top = mTopView.getLastTop();

		if( "smb://".equals( top.url ) && item.id != 0 ) {
	        dialog.addItem( R.string.edit, 1, new MessageDialog.OnItemClickListener() {
	        	@Override
	        	public void onItemClick(MessageDialog.Item it, int which) {
			        HashMap<String, String> values = LibIMC.get( "smb://", item.id );
			        
			        if( values != null ) {
				        MessageDialog edit = new MessageDialog( FileManager.this );
				        edit.setTitle( R.string.share_edit_title );
				        edit.setMessage( R.string.share_message );
				
				        View view = edit.inflate( R.layout.share );
				        final TextView server = (TextView)view.findViewById( R.id.share_server );
				        final TextView username = (TextView)view.findViewById( R.id.share_username );
				        final TextView password = (TextView)view.findViewById( R.id.share_password );
				
				        edit.setView( view );
				        
				        server.setText( values.get( "server" ) );
				        username.setText( values.get( "username" ) );
				        password.setText( values.get( "password" ) );
				        
				        edit.setPositiveButton( R.string.edit_save, new DialogInterface.OnClickListener() {
				        		@Override
			        	        public void onClick( DialogInterface dialog, int which ) {
			        				dialog.cancel();
			        				
			        			    HashMap<String, String> values = new HashMap<String, String>();
			        			    values.put( "server", server.getText().toString() );
			        			    values.put( "username", username.getText().toString() );
			        			    values.put( "password", password.getText().toString() );
			        			    LibIMC.set( "smb://", item.id, values );
			        			    mMedia.execute( top.url, null, top.position, true, top.index );
			        			}
				        });
				        
				        edit.setNegativeButton( R.string.edit_cancel, new DialogInterface.OnClickListener() {
				        		@Override
				                public void onClick( DialogInterface dialog, int which ) {
				        			dialog.cancel();
				        		}
				        });
	
				        edit.show();
			        }
	        	}
	        });
	        
	        dialog.addItem( R.string.remove, 3, new MessageDialog.OnItemClickListener() {
				@Override
                public void onItemClick( MessageDialog.Item it, int which ) {
					LibIMC.remove( "smb://", item.id );
					mMedia.execute( top.url, null, top.position, true, top.index );
				}
			});
		}

		if( "ftp://".equals( top.url ) && item.id != 0 ) {
	        dialog.addItem( R.string.edit, 1, new MessageDialog.OnItemClickListener() {
	        		@Override
	        		public void onItemClick(MessageDialog.Item it, int which) {
			        MessageDialog edit = new MessageDialog( FileManager.this );
			        edit.setTitle( R.string.share_edit_title );
			        edit.setMessage( R.string.share_ftp_message );
			
			        View view = edit.inflate( R.layout.share );
			        final TextView server = (TextView)view.findViewById( R.id.share_server );
			        final TextView username = (TextView)view.findViewById( R.id.share_username );
			        final TextView password = (TextView)view.findViewById( R.id.share_password );
			
			        edit.setView( view );

			        HashMap<String, String> values = LibIMC.get( "ftp://", item.id );
			        server.setText( values.get( "server" ) );
			        username.setText( values.get( "username" ) );
			        password.setText( values.get( "password" ) );
			        
			        edit.setPositiveButton( R.string.edit_save, new DialogInterface.OnClickListener() {
				        	@Override
			        	    public void onClick( DialogInterface dialog, int which ) {
			        			dialog.cancel();
			        			
			        			HashMap<String, String> values = new HashMap<String, String>();
			        			values.put( "server", server.getText().toString() );
			        			values.put( "username", username.getText().toString() );
			        			values.put( "password", password.getText().toString() );
			        			LibIMC.set( "ftp://", item.id, values );
			        			mMedia.execute( top.url, null, top.position, true, top.index );
			        		}
			        });
			        
			        edit.setNegativeButton( R.string.edit_cancel, new DialogInterface.OnClickListener() {
			        		@Override
			                public void onClick( DialogInterface dialog, int which ) {
			        			dialog.cancel();
			        		}
			        });

			        edit.show();
	        	}
	        });
	        
	        dialog.addItem( R.string.remove, 3, new MessageDialog.OnItemClickListener() {
				@Override
                public void onItemClick( MessageDialog.Item it, int which ) {
					LibIMC.remove( "ftp://", item.id );
					mMedia.execute( top.url, null, top.position, true, top.index );
				}
			});
		}
		
		dialog.show();
	}

    /**
     * A null result from getLastTop(2) is treated as being at the bottom of the history, so the
     * library is released and the activity closes. Otherwise that entry is executed with refresh
     * and its index, so onComplete trims the history back to it.
     */
    @Override
    public void onBackPressed() {
        Top top = mTopView.getLastTop( 2 );
        
        if( top == null ) {
        		LibIMC.release();
            super.onBackPressed();
        } else {
	        	mMedia.execute( top.url, top.title, top.position, true, top.index ); /* go back */
        }
    }
    
    /**
     * Posts the toast to the UI thread, so Media and AudioWidget callbacks can call it from any
     * thread.
     */
    private void showToast( final String string ) {
	    	runOnUiThread( new Runnable() { 
			public void run() {
				Toast.makeText( FileManager.this, string, Toast.LENGTH_SHORT ).show();
			}
        });
    }

	/**
	 * Runs for any changed key. It re-applies all three jcifs credentials, so a share opened after
	 * the change uses the new values.
	 */
	@Override
	public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key ) {
		mHandler.removeCallbacks( mNotification );
		
		Config.setProperty( "jcifs.smb.client.domain", mShared.getString( "net_domain", "" ) );
		Config.setProperty( "jcifs.smb.client.username", mShared.getString( "net_username", "guest" ) );
		Config.setProperty( "jcifs.smb.client.password", mShared.getString( "net_password", "" ) );
	}

	/**
	 * Stops any widget audio before playback. Type 100 opens the Playback activity with the url.
	 * Position -1 means a standalone file, so a one-item playlist starting at 0 is built;
	 * otherwise the current folder listing is the playlist and opaque.position the starting entry.
	 */
	@Override
	public void onVideo( Opaque opaque ) {
		Log.i( TAG, "title " + opaque.title + " url " + opaque.url );
		
		mProgressDialog.dismiss();
		mAudioView.releaseAudio();

		if( opaque.type == 100 ) {
			Intent intent = new Intent( this, Playback.class );
			intent.putExtra( "URL", opaque.url );
			startActivity( intent );
		} else if( opaque.position == -1 ) {
			opaque.position = 0;
			
        		ArrayList<Item> items = new ArrayList<Item>();
        		items.add( new Item( opaque.title, opaque.url, opaque.type, null ) );
        		mMedia.playVideo( items, opaque );
		} else {
			mMedia.playVideo( mOpaque.items, opaque );
		}
	}
	
	/**
	 * A linked stream plays its own item list from the start. Otherwise the current folder listing
	 * is used, and nothing plays if no listing has arrived yet.
	 */
	@Override
	public void onStream( Opaque opaque ) {
		mProgressDialog.dismiss();
		mAudioView.releaseAudio();
		
		if( opaque.linked ) {
			opaque.position = 0;
    			mMedia.playStream( opaque.items, opaque );
		} else {
			if( mOpaque != null )
				mMedia.playStream( mOpaque.items, opaque );
		}
	}

	/**
	 * History -1 marks a new navigation, so the position is written to the current last entry. For
	 * 3 entries that is setPosition(2, opaque.position). A non-negative value targets that entry
	 * directly.
	 */
	@Override
	public void onExecute( Opaque opaque ) {
		mProgressDialog.show();
		int position = opaque.history == -1 ? mTopView.size() - 1 : opaque.history;
		mTopView.setPosition( position, opaque.position );
	}

	/**
	 * Reloads the current folder with refresh set, keeping its stored position and index.
	 */
	@Override
	public void onRefresh( int position ) {
		mProgressDialog.dismiss();
		Top top = mTopView.getLastTop();
		
		if( top != null )
    			mMedia.execute( top.url, null, top.position, true, top.index );
	}

	@Override
	public void onPreferences( String url ) {
		mProgressDialog.dismiss();
    }

	@Override
	public void onError( final String message ) {
		mProgressDialog.dismiss();
		showToast( message );
	}

	/**
	 * Type 7, or a url starting with '#', is treated as a failed load: only a toast is shown and
	 * the old listing stays. On success the history is trimmed or extended, mOpaque is replaced,
	 * and the view, counter and selection are rebuilt.
	 */
	@Override
	public void onComplete( Opaque opaque ) {
		if( opaque.type == 7 || ( opaque.url != null && opaque.url.length() > 0 && opaque.url.charAt( 0 ) == '#' ) ) {
			mProgressDialog.dismiss();
			showToast( getString( R.string.loading_failed ) );
		} else {
			int position = 0;
			String image = null;
			
			// When a history index is given, the position stored for that entry is read before the
			// entries after it are cleared. With history 1, position comes from entry 1 and
			// clear(2) is called.
			if( opaque.history >= 0 ) {
				position = mTopView.getPosition( opaque.history );
				mTopView.clear( opaque.history + 1 );
			}
			
			// Reaching the root always resets the history to a single root entry, whatever it held
			// before.
			if( "device://".equals( opaque.url ) ) {
				mTopView.clear();
				mTopView.add( null, "device://", 0, R.drawable.im_filemanager );
			} else if( opaque.refresh == false ) {
				// The thumbnail for the new history entry is taken from the clicked item of the
				// previous listing. This must happen before mOpaque is replaced below.
				if( opaque.position >= 0 ) {
					image = mOpaque.items.get( opaque.position ).image;
				}

				mTopView.add( opaque.title, opaque.url, opaque.position, image );
			}

			// mOpaque must be set before switchView, because switchView builds the new adapter
			// from mOpaque.items.
			mOpaque = opaque;
			switchView( mView );
			mAdapter.notifyDataSetChanged();
			updateTopText( position );
			setItemPosition( position );
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onCanceled() {
		mProgressDialog.dismiss();
	}

	/**
	 * Stops any current audio, then plays through AudioWidget. A standalone or linked result
	 * becomes a one-item list of type 6 starting at 0; otherwise the whole folder listing plays
	 * from opaque.position.
	 */
	@Override
	public void onAudio( Opaque opaque ) {
		mProgressDialog.dismiss();
		mAudioView.releaseAudio();
		
		if( opaque.position == -1 || opaque.linked ) {
			ArrayList<Item> items = new ArrayList<Item>();
			items.add( new Item( opaque.title, opaque.url, 6, null ) );
			mAudioView.playAudio( items, 0 );
		} else {
			mAudioView.playAudio( mOpaque.items, opaque.position );
		}
	}
}
