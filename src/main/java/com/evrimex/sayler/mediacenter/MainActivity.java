/*
 * Runs a media browser in which each opened list is a BaseFragment on the FragmentManager back
 * stack, tagged with its depth ("0", "1", …). execute() hands a File to a new FileLoader, and
 * onPrepared receives what it found: list results go to onComplete, which reuses or pushes a
 * back-stack level, while streams, videos, audio, photos and text go to players, viewers or other
 * apps. onBackStackChanged sets mFragment to the top entry, and requestNavigationMenu rebuilds the
 * drawer after most state changes. Broadcast receivers reload the current list when its File asks
 * for that event, and OAuth-protected URLs go through AccountManager (choose account, fetch token,
 * re-execute) before loading.
 */
package com.evrimex.sayler.mediacenter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.evrimex.exfav.exFav;
import com.evrimex.sayler.mediacenter.app.AboutFragment;
import com.evrimex.sayler.mediacenter.app.AddScheduleFragment;
import com.evrimex.sayler.mediacenter.app.AlertDialogBuilder;
import com.evrimex.sayler.mediacenter.app.BaseFragment;
import com.evrimex.sayler.mediacenter.app.ChangelogFragment;
import com.evrimex.sayler.mediacenter.app.EditDialog;
import com.evrimex.sayler.mediacenter.app.ScheduleFragment;
import com.evrimex.sayler.mediacenter.app.SettingsFragment;
import com.evrimex.sayler.mediacenter.app.WaitingDialogFragment;
import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileItemList;
import com.evrimex.sayler.mediacenter.file.FileLoader;
import com.evrimex.sayler.mediacenter.file.FileUtils;
import com.evrimex.sayler.mediacenter.file.MenuItem;
import com.evrimex.sayler.mediacenter.util.BitmapCache;
import com.evrimex.sayler.mediacenter.util.Update;
import com.evrimex.sayler.mediacenter.util.Util;
import com.evrimex.sayler.mediacenter.widget.AudioView;
import com.evrimex.sayler.mediacenter.widget.DrawerLayout;
import com.evrimex.sayler.mediacenter.widget.FragmentListView;
import com.evrimex.sayler.mediacenter.widget.NavigationView;
import com.rezvorck.Shell;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.save;

public class MainActivity extends Activity implements FileLoader.OnPreparedListener, FragmentListView.OnClickListener, NavigationView.OnNavigationListener, FragmentManager.OnBackStackChangedListener, BaseFragment.OnItemClickListener
{
	/**
	 * Request code for the account chooser started on INFO_AUTH_TOKEN; onActivityResult checks for
	 * it.
	 */
	private static final int ACCOUNT_CODE = 1601;
	/**
	 * Request code for the authorization intent that AccountManager returns when the user must
	 * grant access; on RESULT_OK the token request is retried.
	 */
	private static final int AUTHORIZATION_CODE = 1993;

	protected static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Compared with getComponentName() in onCreate; when the activity is launched under this
	 * component name, the file-manager root becomes the home URL.
	 */
	protected static final String FILEMANAGER = "com.evrimex.sayler.mediacenter.FileManager";

	private NavigationView mNavigationView;
	private DrawerLayout mDrawerLayout;
	private FragmentListView mFragmentListView;
	private AudioView mAudioView;
	private ProgressBar mWaitView;

	/**
	 * Evaluated when the activity object is constructed, before onCreate. It holds the FILTER,
	 * VIEW, URL, update and viewer/player choices read and written below.
	 */
	private SharedPreferences mShared = Mediacenter.getAppPreferences();
	private FileLoader mFileLoader;
	private FragmentManager mFragmentManager;
	/**
	 * The fragment on top of the back stack, set in onBackStackChanged. onCreate gives it an empty
	 * BaseFragment so that calls such as isEditing() work before the first list has loaded.
	 */
	private BaseFragment mFragment;
	private String mVersion;
	/**
	 * Home URL and icon for the first execute() in onCreate; onCreate replaces them for the
	 * favorites and file-manager component names.
	 */
	private String mHome = "services://";
	private int mHomeImRes = R.drawable.im_icon;
	/**
	 * One dialog instance is shared by every load, update and cache job. Each path that shows it
	 * must dismiss it, and cancelling it by hand cancels the running FileLoader (see onCreate).
	 */
	private WaitingDialogFragment mWaitingDialog = new WaitingDialogFragment();
	/**
	 * Runs only the delayed update check; onDestroy removes its pending callbacks so the check
	 * cannot fire after the activity is gone.
	 */
	private Handler mHandler	= new Handler();

	/**
	 * Filter chosen in the drawer, kept in preferences and in saved state. Fragments receive it
	 * only when isFilterable() is true; others get FILTER_ALL.
	 */
	private int mFilter		 	= FileItem.FILTER_ALL;

	/**
	 * Focus state captured in onPause so that onResume can give focus back to the list.
	 */
	private boolean mFocused;
	/**
	 * When false, onBackStackChanged returns without doing anything. Code that pops several levels
	 * clears it, pops, sets it again and then calls onBackStackChanged once, so mFragment and the
	 * drawer are updated only for the final stack.
	 */
	private boolean mBackStackInvalidate = true;

	private BroadcastReceiver mMediaReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Mounted and unmounted storage events both map to the single action word "media".
			actionHandler("media");
		}
	};

	private BroadcastReceiver mPackageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			actionHandler("package");
		}
	};

	private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Chooses the word from the current connectivity state, not from the intent's
			// contents, so every network broadcast yields either "connect" or "disconnect".
			actionHandler(Util.isNetworkConnected(context) ? "connect":"disconnect");
		}
	};

	/**
	 * The current file lists which broadcast events should reload it. The event must stand as a
	 * whole word there, so "connect" does not match "disconnect".
	 */
	private void actionHandler(String action)
	{
		if (mFragment != null)
		{
			File file = mFragment.getFile();
			if (file != null)
			{
				String actions = file.getActions();
				// Example: actions "media,connect" and action "connect": "(.*\W)?" consumes
				// "media," and the tail is empty, so the list reloads. For action "connect"
				// against "disconnect", the "dis" before it has no non-word character, so there is
				// no match.
				if (actions != null && actions.matches("(.*\\W)?" + action + "(\\W.*)?"))
				{
					mWaitingDialog.dismiss();
					execute(file);
				}
			}
		}
	}

	private void invalidateToken()
	{
		// Dropping the cached token in AccountManager makes the next getAuthToken fetch a fresh
		// one instead of returning the old token. The local copy is removed as well.
		mAccountManager.invalidateAuthToken(mAccountData.get("type"), mAccountData.get("token"));
		mAccountData.remove("token");
	}

	/**
	 * Shows a loaded list. If a back-stack level already holds this same File object, that level
	 * is updated, any levels above it are popped and it is re-attached; otherwise a new level is
	 * pushed. The waiting dialog is dismissed on both paths.
	 */
	private void onComplete(File file)
	{
		file.removePlaylist();

		if (file.getView() == FileItemList.VIEW_ANNOTATION)
		{
			HashMap<String,String> item = new HashMap<String,String>();
			item.put("url", file.getURL());
			item.put("title", file.getTitle());
			item.put("image", file.getIcon());
			item.put("description", file.getAnnotation());

			LibIMC.set("recently://", 0, item);
		}

		// Read once so that the reused level and a newly created fragment get the same view id.
		int viewId = file.getViewId();

		final int count = mFragmentManager.getBackStackEntryCount();
		for (int i = 0; i < count; i++)
		{
			// The tag equals the depth because pushBackStack names each entry by the back-stack
			// count before it is added.
			BaseFragment next = (BaseFragment)mFragmentManager.findFragmentByTag(Integer.toString(i));
			// Compares by reference. Only the File instance a level already holds matches, such as
			// one re-executed from the breadcrumb or a refresh. A new File with the same URL is
			// pushed as a new level.
			if (next.getFile() == file)
			{
				next.setFile(file);
				next.setViewId(viewId);

				// Example: with count 4 and a match at i = 1, levels 3 and then 2 are cleared and
				// popped, which leaves two entries with level "1" on top.
				if (i < count - 1)
				{
					// Stops each intermediate pop from rebinding mFragment and rebuilding the
					// drawer; the single call below does it for the final stack.
					mBackStackInvalidate = false;
					for (int m = count - 1; m >= i + 1; m--)
					{
						((BaseFragment) mFragmentManager.findFragmentByTag(Integer.toString(m))).setFile(null);
						mFragmentManager.popBackStackImmediate();
					}
					mBackStackInvalidate = true;

					onBackStackChanged();
				}
				// Detaching and re-attaching rebuilds the fragment's view so that it shows the
				// file's new items and view id.
				mFragmentManager.beginTransaction().detach(next).attach(next).commit();
				mWaitingDialog.dismiss();
				return;
			}
		}
		pushBackStack(BaseFragment.newFragment(file, viewId));
		mWaitingDialog.dismiss();
	}

	/**
	 * The entry count before the push becomes both the fragment tag and the back-stack name, so
	 * the first pushed level is "0". The same pair of animators runs for forward transitions and
	 * for pops.
	 */
	private void pushBackStack(BaseFragment newFragment)
	{
		String name = Integer.toString(mFragmentManager.getBackStackEntryCount());

		mFragmentManager.beginTransaction().setCustomAnimations(R.animator.fragment_show, R.animator.fragment_hide, R.animator.fragment_show, R.animator.fragment_hide).replace(R.id.main_content, newFragment, name).addToBackStack(name).commit();
	}

	/**
	 * Looks up the Account whose name equals the stored username among accounts of the stored
	 * type. If no username is stored or none matches, account stays null. The token type is
	 * "oauth2:" plus the stored scope, and the result arrives asynchronously in OnTokenAcquired.
	 */
	private void requestToken()
	{
		Account account = null;
		String type = mAccountData.get("type");
		String username = mAccountData.get("username");
		if (username != null)
		{
			for (Account item : mAccountManager.getAccountsByType(type))
			{
				if (item.name.equals(username))
				{
					account = item;
					break;
				}
			}
		}

		String scope = mAccountData.get("scope");
		mAccountManager.getAuthToken(account, "oauth2:"+scope, null, this, new OnTokenAcquired(), null);
	}

	/**
	 * Saves the chosen view before applying it. Lists with view type "FOLDER" share one VIEW
	 * preference, other typed lists save it per type through LibIMC.putView, and a fragment with
	 * no file only switches the view.
	 */
	private void setView(int viewId)
	{
		File file = mFragment.getFile();
		if (file != null)
		{
			String viewType = file.getViewType();
			if ("FOLDER".equals(viewType))
			{
				SharedPreferences.Editor editor = mShared.edit();
				editor.putInt("VIEW", viewId);
				editor.apply();
			}
			else if (viewType != null)
				LibIMC.putView(viewType, viewId);
		}

		switchView(viewId);
	}
	
	private void showCacheDialog()
	{
		// One flag per entry of R.array.clear_items, so both must keep the same length and order.
		// The first five start checked; the last does not.
		final boolean[] checkedItems = {true, true, true, true, true, false};

		new AlertDialogBuilder(this).clearDimBehind().setTitle(R.string.clear).setIcon(R.drawable.ic_action_discard).setMultiChoiceItems(R.array.clear_items, checkedItems,
				new DialogInterface.OnMultiChoiceClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked)
					{
						// The listener writes into the same array the worker thread reads, so the
						// boxes as they stand when OK is pressed decide what gets cleared.
						checkedItems[which] = isChecked;
					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				mWaitingDialog.setCancelable(false);
				mWaitingDialog.show(mFragmentManager);

				// Clearing runs off the UI thread behind a non-cancelable waiting dialog. Each
				// checked index i is passed to LibIMC.clear(i), then the bitmap cache is emptied,
				// and the dialog is restored on the UI thread.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						for (int i = 0; i < checkedItems.length; i++)
							if (checkedItems[i])
								LibIMC.clear(i);

						BitmapCache.evictAll();

						MainActivity.this.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								mWaitingDialog.dismiss();
								mWaitingDialog.setCancelable(true);
							}
						});
					}
				}).start();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		}).show();
	}

	/**
	 * Builds the long-press menu for one item. Entries are added according to the item's path
	 * scheme and type and to the current list. Nothing happens when the path is null, and a
	 * warning toast appears if no entry applies.
	 */
	private void showItemMenu(final FileItem item, final int position)
	{
		final String path = item.getPath();
		if (path != null)
		{
			final AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(this);
			alertDialogBuilder.addDimBehind();
			alertDialogBuilder.setTitle(R.string.action);

			// Items outside the listed internal schemes can be opened in open-with mode. The
			// current list is passed as the playlist and the pressed position as the selection.
			if (!FileUtils.hasScheme(path, "package,device,search,recently,favorites"))
				alertDialogBuilder.addItem(R.drawable.ic_action_open_with, getString(R.string.open_with) + "...", 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						execute(new File(item, mFragment.getURL()).setPlaylist(mFragment).setSelection(position), true);
					}
				});

			// For ftp, ftps, ftpes and smb paths, the URL is split into a field map, the user
			// edits the credentials, and the map is joined back into a URL and executed.
			if (FileUtils.hasScheme(path, "ftp,ftps,ftpes,smb"))
				alertDialogBuilder.addItem(R.drawable.ic_action_account, getString(R.string.open_with_authentication) + "...", 0, new DialogInterface.OnClickListener()
				{
					@SuppressLint("InflateParams")
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						final HashMap<String, String> data = LibIMC.split(path);
						if (data != null)
						{
							// An smb path with no user name starts with the guest login and an
							// empty password and domain.
							if ((data.get("username") == null || data.get("username").isEmpty()) &&
									"smb".equals(data.get("scheme")))
							{
								data.put("username", "guest");
								data.put("password", "");
								data.put("domain", "");
							}

							View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_authentication, null, false);

							final EditText userView = (EditText) view.findViewById(R.id.username);
							final EditText passView = (EditText) view.findViewById(R.id.password);
							final EditText domView = (EditText) view.findViewById(R.id.domain);
							final CheckBox logView = (CheckBox) view.findViewById(R.id.logon);

							userView.setText(data.get("username"));
							passView.setText(data.get("password"));

							if ("smb".equals(data.get("scheme")))
								domView.setText(data.get("domain"));
							else
								view.findViewById(R.id.domain_panel).setVisibility(View.GONE);

							new AlertDialogBuilder(MainActivity.this).setTitle(R.string.authorization)
									.setIcon(R.drawable.ic_action_account).setView(view)
									.setPositiveButton(R.string.login, new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int id)
										{
											dialog.dismiss();

											// The "logon" type is set only when the box is ticked;
											// otherwise the map keeps whatever type split()
											// returned.
											if (logView.isChecked())
												data.put("type", "logon");

											data.put("username", userView.getText() != null?userView.getText().toString():null);
											data.put("password", passView.getText() != null?passView.getText().toString():null);
											if ("smb".equals(data.get("scheme")) && domView.getText() != null)
												data.put("domain", domView.getText().toString());

											final String url = LibIMC.join(data);
											if (url != null)
												execute(new File().setTitle(item.getTitle()).setURL(url));
										}
									}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int id)
										{
											dialog.cancel();
										}
									}).show();
						}
					}
				});

			if (FileUtils.isFileable(path))
			{
				int type = item.getType();

				// Opening as text is offered only for fileable paths of unknown, document or
				// playlist type.
				if (type == FileItem.TYPE_UNKNOWN || type == FileItem.TYPE_DOCUMENT || type == FileItem.TYPE_PLAYLIST)
					alertDialogBuilder.addItem(R.drawable.ic_action_text, R.string.open_as_text, 0, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							FileUtils.showText(MainActivity.this, path, item.getTitle());
						}
					});
			}

			final ArrayList<MenuItem> menuItems = item.getMenuItems();
			if (menuItems != null)
			{
				int pos = 0;
				for (final MenuItem menuItem : menuItems)
				{
					// pos counts from 1. With three menu items the groups come out BEGIN, MIDDLE,
					// END; a single item is SINGLE.
					pos++;
					// 4 = single, 1 = top, 3 = bottom, 2 = center
					int type = (menuItems.size() == 1)?AlertDialogBuilder.GROUP_SINGLE:(
							(pos == 1)?AlertDialogBuilder.GROUP_BEGIN:(
									(pos == menuItems.size())?AlertDialogBuilder.GROUP_END:AlertDialogBuilder.GROUP_MIDDLE));

					alertDialogBuilder.addItem(menuItem.getIcon(), menuItem.getTitle(), type, -1, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							execute(new File(menuItem, mFragment.getURL()));
						}
					});
				}
			}

			if (!"services://".equals(mFragment.getURL()))
			{
				if (!mFragment.isEditing())
					alertDialogBuilder.addItem(R.drawable.ic_action_mark, R.string.mark, 0, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// Enters edit mode with only the pressed item checked, matched by
							// reference.
							mFragment.setEditing(true);
							for (int i = 0; i < mFragment.getCount(); i++)
							{
								FileItem itm = mFragment.getItem(i);
								itm.setChecked(itm == item);
							}
							mFragment.notifyDataSetChanged();

							requestNavigationMenu();
						}
					});

				alertDialogBuilder.addItem(R.drawable.ic_action_mark_all, R.string.mark_all, 0, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						if (!mFragment.isEditing())
							mFragment.setEditing(true);
						for (int i = 0; i < mFragment.getCount(); i++)
							mFragment.getItem(i).setChecked(true);
						mFragment.notifyDataSetChanged();

						requestNavigationMenu();
					}
				});
			}

			// The entry is hidden only for an item whose own path is the favorites root.
			if (!"favorites://".equals(item.getPath()))
				alertDialogBuilder.addItem(R.drawable.ic_action_add_to_favorites, R.string.fav_add, 0, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) {
						final StringBuilder data = new StringBuilder();
						data.append("favorites://localhost/?do=append");

						final String[] items = new String[]{"title", item.getTitle(), "url", item.getPath(), "icon", item.getIcon(), "annotation", item.getAnnotation(),
								"group", item.getAlbum(), "meta", item.getMeta(), "catchup-source", item.getCatchupSource(), "catchup-days", item.getCatchupDays() > 0 ? String.valueOf(item.getCatchupDays()) : null,
								"size", item.getSize() >= 0 ? String.valueOf(item.getSize()) : null, "free", item.getFree() >= 0 ? String.valueOf(item.getFree()) : null, "start", item.getStart() > 0 ? String.valueOf(item.getStart()) : null,
								"duration", item.getDuration() >= 0 ? String.valueOf(item.getDuration()) : null};

						for (int i = 0; i < items.length; i += 2)
						{
							if (!android.text.TextUtils.isEmpty(items[i + 1]))
								data.append('&').append(items[i]).append('=').append(Uri.encode(items[i + 1]));
						}

						execute(new File(data.toString()));
					}
				});

			// && binds tighter than ||, so this reads: the item has an icon, or it is a photo
			// whose path does not start with "#".
			if (!TextUtils.isEmpty(item.getIcon()) ||
					item.getType() == FileItem.TYPE_PHOTO && !path.startsWith("#"))
				alertDialogBuilder.addItem(R.drawable.ic_action_set_icon, R.string.fav_set_icon, 0, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) {
						// A photo uses its own path as the icon; any other item uses its icon URL.
						final String icon = (item.getType() == FileItem.TYPE_PHOTO) ? path : item.getIcon();
						execute(new File("favorites://localhost/?do=set&icon=" + Uri.encode(icon)));
					}
				});

			if (item.getType() == FileItem.TYPE_STREAM)
				alertDialogBuilder.addItem(R.drawable.ic_action_add_alarm, R.string.add_schedule, AlertDialogBuilder.GROUP_SINGLE, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) {
						pushBackStack(new AddScheduleFragment().setSource(item.getTitle(), path)
								.setTitle(R.string.add_schedule).setIcon(R.drawable.ic_action_add_alarm));
					}
				});

			final File file = mFragment.getExistingOrCreateFile();
			if ("services://".equals(file.getURL()))
			{
				if (item.isEditable())
				{
					alertDialogBuilder.addItem(R.drawable.ic_action_edit, R.string.editlink, AlertDialogBuilder.GROUP_BEGIN, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							new EditDialog(MainActivity.this).setId(item.getId()).setOnClickListener(new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// After the edit dialog reports a click, the services list is
									// loaded again so the change appears.
									execute(file);
								}
							}).show();
						}
					});

					alertDialogBuilder.addItem(R.drawable.ic_action_remove, R.string.remlink, AlertDialogBuilder.GROUP_END, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							new AlertDialogBuilder(MainActivity.this).setTitle(R.string.confirmation).setMessage(getString(R.string.remove) + " " + item.getTitle() + "?").setPositiveButton(R.string.remove, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									LibIMC.remove("services://", item.getId());

									mFragment.remove(mFragment.getSelectedItemPosition());
									mFragment.notifyDataSetChanged();
								}
							}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.cancel();
								}
							}).show();
						}
					});
				}
			}
			else
				alertDialogBuilder.addItem(R.drawable.ic_action_add, R.string.addlink, AlertDialogBuilder.GROUP_SINGLE, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						new EditDialog(MainActivity.this).setData(path, item.getTitle(), item.getIcon(), item.getAnnotation()).show();
					}
				});

			if (!"services://".equals(file.getURL())
					&& item.isRemoveable())
				alertDialogBuilder.addItem(R.drawable.ic_action_remove, R.string.remove, AlertDialogBuilder.GROUP_SINGLE, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						new AlertDialogBuilder(MainActivity.this).setTitle(R.string.confirmation).setMessage(getString(R.string.remove) + " " + item.getTitle() + "?").setPositiveButton(R.string.remove, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								mFragmentListView.setLastPosition(mFragment.getSelectedItemPosition());

								// Items with a positive id are removed by id within the current
								// list's URL, others by path. The row leaves the adapter only when
								// LibIMC reports success.
								boolean update = item.getId() > 0 ? LibIMC.remove(file.getURL(), item.getId()) : LibIMC.remove(new String[]{item.getPath()});
								if (update)
								{
									mFragment.remove(mFragment.getSelectedItemPosition());
									mFragment.notifyDataSetChanged();
								}
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						}).show();
					}
				});

			if (item.getType() == FileItem.TYPE_PLUGIN && !path.startsWith("#"))
				alertDialogBuilder.addItem(R.drawable.ic_action_settings, R.string.settings, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) {
						// Opens the plugin's settings through a "#setup/package=" URL carrying the
						// encoded path, titled "<item> / Settings".
						execute(new File().setTitle(item.getTitle() + " / " + getString(R.string.settings))
								.setIcon(R.drawable.ic_action_settings).setURL("#setup/package=" + Uri.encode(path)));
					}
				});

			if (item.getType() == FileItem.TYPE_PLUGIN ||
					item.getType() == FileItem.TYPE_PLAYLIST)
				alertDialogBuilder.addItem(R.drawable.ic_action_live_tv, R.string.set_as_iptv, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences.Editor editor = mShared.edit();
						// Stores the path under the URL preference key and does not open anything.
						editor.putString("URL", path);
						editor.apply();
					}
				});

			if (alertDialogBuilder.hasItems())
				alertDialogBuilder.show();
			else
				Util.showToast(this, R.string.operation_is_unavailable, Color.YELLOW, R.drawable.ic_action_warning);
		}
	}

	private void showViewDialog()
	{
		final String url = mFragment.getURL();

		// The chosen index is used directly as the view id, so the order of R.array.view_items
		// must match the FileItemList VIEW_ constants. The choice is saved per URL unless the URL
		// is null or starts with "#".
		new AlertDialogBuilder(this).clearDimBehind().setTitle(R.string.view_title).setIcon(R.drawable.ic_action_view).setSingleChoiceItems(R.array.view_items, mFragment.getViewId(),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switchView(which);

						if (url != null && !url.startsWith("#"))
							LibIMC.putView(url, which);
					}
				}).show();
	}

	/**
	 * Applies the view id to the current fragment. If that fragment's view type is "FOLDER", every
	 * other FOLDER level on the back stack gets the same id, so going back shows the same layout.
	 * Detach and attach then rebuild the current view.
	 */
	private void switchView(int viewId)
	{
		mFragment.setViewId(viewId);
		if ("FOLDER".equals(mFragment.getViewType()))
		{
			int count = mFragmentManager.getBackStackEntryCount();
			for (int i = 0; i < count; i++)
			{
				final BaseFragment fragment = (BaseFragment)mFragmentManager.findFragmentByTag(Integer.toString(i));
				if (fragment != mFragment)
				{
					if ("FOLDER".equals(fragment.getViewType()))
						fragment.setViewId(viewId);
				}
			}
		}

		mFragmentManager.beginTransaction().setCustomAnimations(R.animator.fragment_show, R.animator.fragment_hide).detach(mFragment).attach(mFragment).commit();
	}

	/**
	 * Runs LibIMC.update off the UI thread behind a non-cancelable dialog. On success it installs
	 * the update and finishes the activity; on failure it shows a download error.
	 */
	private void update(final Update update)
	{
		mWaitingDialog.setCancelable(false);
		mWaitingDialog.show(mFragmentManager);
		new Thread()
		{
			@Override
			public void run()
			{
				if (LibIMC.update(update))
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							update.install(MainActivity.this);

							mWaitingDialog.dismiss();
							mWaitingDialog.setCancelable(true);
							finish();
						}
					});
				else
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							mWaitingDialog.dismiss();
							mWaitingDialog.setCancelable(true);

							new AlertDialogBuilder(MainActivity.this)
								.addDimBehind().setTitle(R.string.error)
								.setIcon(R.drawable.ic_action_error)
								.setError(R.string.error_update_dl).show();
						}
					});
			}
		}.start();
	}

	/**
	 * Checks for an update off the UI thread. A check started by the user shows the waiting
	 * dialog, the "nothing new" message with a reinstall button, and errors. The automatic check
	 * started from onCreate speaks up only when a newer version exists.
	 */
	private void update(final boolean fromUser)
	{
		if (fromUser)
		{
			mWaitingDialog.setCancelable(false);
			mWaitingDialog.show(mFragmentManager);
		}
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final Update update = LibIMC.getUpdate();
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (fromUser)
						{
							mWaitingDialog.dismiss();
							mWaitingDialog.setCancelable(true);
						}

						if (update != null)
						{
							// Compared against the installed versionName read in onCreate, which
							// is null if that lookup failed.
							if (update.hasNothing(mVersion))
							{
								if (fromUser)
									new AlertDialogBuilder(MainActivity.this)
										.addDimBehind()
										.setTitle(R.string.message)
										.setIcon(R.drawable.ic_action_update)
										.setMessage(R.string.update_nothing)
										.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												dialog.cancel();
											}
										}).setNegativeButton(R.string.reinstall, new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int id)
											{
												dialog.cancel();
												update(update);
											}
										}).show();
							}
							else
								new AlertDialogBuilder(MainActivity.this)
									.addDimBehind()
									.setTitle(R.string.update)
									.setIcon(R.drawable.ic_action_update)
									.setMessage(getString(R.string.update_new) + ": " + update.version)
									.setPositiveButton(R.string.install, new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int id)
										{
											update(update);
										}
									}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int id)
										{
											dialog.cancel();
										}
									}).show();
						}
						else if (fromUser)
							new AlertDialogBuilder(MainActivity.this)
									.addDimBehind().setTitle(R.string.error)
									.setIcon(R.drawable.ic_action_error)
									.setError(R.string.error_update).show();
					}
				});
			}
		}).start();
	}

	public void execute(File file)
	{
		execute(file, false);
	}

	public void execute(File file, boolean openWithMode)
	{
		// String.valueOf turns a null URL into the text "null", so the prefix checks below do not
		// throw.
		final String url = String.valueOf(file.getURL());
		Log.i(TAG, "Execute " + url);

		// Only the newest request may report back, so any loader still running is cancelled first.
		if (mFileLoader != null)
			mFileLoader.cancel();

		if (!"package://".equals(url) && url.startsWith("package://"))
		{
			final int pos = url.indexOf("/", 10);
			if (pos > 0)
			{
				final String packageName = url.substring(10, pos);

				if (!FileUtils.launch(this, packageName, url.substring(pos + 1)))
					new AlertDialogBuilder(this).setMessage(R.string.application_not_found).setPositiveButton(R.string.find_google_play, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							FileUtils.openGooglePlay(MainActivity.this, packageName);
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					}).show();
			}
		}
		else
		{
			// Each request gets a new loader. The listener and mode are set before execute so that
			// no callback is missed.
			mFileLoader = new FileLoader(this);
			mFileLoader.setOnPrepareListener(this);
			mFileLoader.setOpenWithMode(openWithMode);
			mFileLoader.execute(file);
		}
	}

	/**
	 * OAuth state kept across the account chooser, authorization and token steps: url, scope,
	 * type, username and token. It is null until the first INFO_AUTH_TOKEN and is kept in saved
	 * instance state.
	 */
	private HashMap<String,String> mAccountData;
	private AccountManager mAccountManager;

	/**
	 * Handles the getAuthToken result. If the bundle holds an intent, the user must authorize and
	 * requestToken runs again after RESULT_OK. Otherwise the token is stored, the url is removed
	 * from the map, and the remaining fields are added as options to that url, which is then
	 * executed. Any exception from getResult, such as cancellation, ends in an error toast.
	 */
	private class OnTokenAcquired implements AccountManagerCallback<Bundle>
	{
		@Override
		public void run(AccountManagerFuture<Bundle> result)
		{
			try
			{
				final Bundle data = result.getResult();
				final Intent intent = (Intent)data.get(AccountManager.KEY_INTENT);
				if (intent != null)
					startActivityForResult(intent, AUTHORIZATION_CODE);
				else
				{
					final String token = data.getString(AccountManager.KEY_AUTHTOKEN);
					Log.v(TAG, "token acquired");
					mAccountData.put("token", token);

					final String url = mAccountData.get("url");
					// The url is removed so that it is not sent back as one of its own options.
					mAccountData.remove("url");

					final String path = LibIMC.addOptions(url, mAccountData);
					Log.v(TAG, "data prepared");
					execute(new File(path));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Util.showToast(MainActivity.this, R.string.error, Color.RED, R.drawable.ic_action_error);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i(TAG, "onActivityResult() " + requestCode + " " + resultCode + " " + String.valueOf(data != null ? data.getAction() : ""));

		// Code 0 is the Playback activity started on INFO_PLAYBACK; on success its result action
		// is passed to setSelection on the current list.
		if (requestCode == 0)
		{
			if (resultCode == Activity.RESULT_OK && data != null)
				mFragment.setSelection(data.getAction());
		}
		else
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (requestCode == AUTHORIZATION_CODE)
				{
					requestToken();
					return;
				}
				else if (requestCode == ACCOUNT_CODE && data != null)
				{
					String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					mAccountData.put("username", name);

					// The stored token is invalidated before the new account asks for one, so a
					// token cached for another login is not reused.
					invalidateToken();

					requestToken();
					return;
				}
			}

			// Failed results and unknown codes go to the platform, so a cancelled chooser or
			// authorization ends the token flow silently.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Back undoes the innermost state first: an open drawer, then edit mode, then an active
	 * search, then the back stack.
	 */
	@Override
	public void onBackPressed()
	{
		if (mDrawerLayout.isDrawerOpen())
			mDrawerLayout.closeDrawer();
		else if (mFragment.isEditing())
		{
			mFragment.setEditing(false);
			mFragment.notifyDataSetChanged();

			requestNavigationMenu();
		}
		else if (mFragment.isSearching())
			mFragment.setSearchText(null);
		else
		{
			final int count = mFragmentManager.getBackStackEntryCount();
			if (count >= 2)
			{
				final BaseFragment previousFragment = (BaseFragment)mFragmentManager.findFragmentByTag(Integer.toString(count - 2));
				final File previousFile = previousFragment.getFile();

				// With exactly two levels and a root that has a URL, the root is reloaded instead
				// of popped; onComplete then finds its File at level 0 and pops the level above
				// it. Deeper stacks pop normally.
				if (count == 2 && previousFile != null && !TextUtils.isEmpty(previousFile.getURL()))
					execute(previousFile);
				else
					super.onBackPressed();
			}
			else
			{
				// On the last level, back releases Mediacenter and closes the activity.
				Mediacenter.release();
				finish();
			}
		}
	}

	@Override
	public void onBackStackChanged()
	{
		// Skipped while a batch of pops is running; see mBackStackInvalidate. When the stack is
		// empty, mFragment keeps its previous value.
		if (mBackStackInvalidate)
		{
			final int count = mFragmentManager.getBackStackEntryCount();
			if (count > 0)
			{
				final BaseFragment next = (BaseFragment)mFragmentManager.findFragmentByTag(Integer.toString(count-1));
				if (next != null)
				{
					mFragment = next;
					// Fragments that cannot be filtered get FILTER_ALL so that a stored filter
					// never hides their items.
					if (mFragment.isFilterable())
						mFragment.setFilter(mFilter);
					else
						mFragment.setFilter(FileItem.FILTER_ALL);
				}
			}

			mFragmentListView.requestBackStack(mFragmentManager);
			requestNavigationMenu();
		}
	}

	/**
	 * Handles a click on a breadcrumb level. The clicked level's file gets, as its selection, the
	 * selected position of the level below it (-1 for the root). The root or top level with a URL
	 * is reloaded through execute; otherwise every level above it is cleared and popped. Example:
	 * with count 4 and a click on level 1 without a URL, levels 3 and 2 are popped.
	 */
	@Override
	public void onClick(BaseFragment host)
	{
		BaseFragment fragment = null, previousFragment = null;
		final int count = mFragmentManager.getBackStackEntryCount();
		for (int i = 0; i < count; i++)
		{
			fragment = (BaseFragment)mFragmentManager.findFragmentByTag(Integer.toString(i));
			if (fragment == host)
			{
				final File file = fragment.getFile();
				if (file != null)
					file.setSelection(previousFragment != null?previousFragment.getSelectedItemPosition():-1);

				if (file != null && file.getURL() != null)
				{
					// A middle level with a URL is not reloaded; it falls through and is exposed
					// by popping the levels above it.
					if (i == 0 || i == count - 1)
					{
						execute(file);
						break;
					}
				}

				if (i < count - 1)
				{
					for (int m = i + 1; m < count; m++)
						((BaseFragment) mFragmentManager.findFragmentByTag(Integer.toString(m))).setFile(null);

					mBackStackInvalidate = false;
					for (int m = i + 1; m < count; m++)
						mFragmentManager.popBackStackImmediate();
					mBackStackInvalidate = true;

					onBackStackChanged();
				}
				break;
			}
			previousFragment = fragment;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Shell.chmod(this);
		save.m(this);

		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.drawer_main);

		mFragmentListView = (FragmentListView)findViewById(R.id.main_top);
		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		mNavigationView = (NavigationView)findViewById(R.id.navigation);
		mAudioView = (AudioView) findViewById(R.id.main_audioview);
		mWaitView = (ProgressBar)findViewById(R.id.main_wait);

		// Defaults to FILTER_MEDIA on first run; saved instance state overrides it below.
		mFilter = mShared.getInt("FILTER", FileItem.FILTER_MEDIA);

		mFragmentManager = getFragmentManager();
		mFragmentManager.addOnBackStackChangedListener(this);
		// Placeholder so that mFragment is not null before any list loads or the back stack is
		// restored.
		mFragment = new BaseFragment();

		mFragmentListView.setOnClickListener(this);
		mNavigationView.setOnNavigationListener(this);

		((ImageButton)findViewById(R.id.main_button_menu)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mDrawerLayout.openDrawer();
			}
		});

		try
		{
			// mVersion stays null if the package lookup fails.
			mVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		if ("com.evrimex.sayler.mediacenter.favorites".equals(getComponentName().getClassName()))
		{
			mHome = "favorites://";
			mHomeImRes = R.drawable.im_fav;
		}
		else if (FILEMANAGER.equals(getComponentName().getClassName()))
		{
			mHome = File.FILEMANAGER;
			mHomeImRes = R.drawable.im_folder;
		}

		// AudioView callbacks each run their view changes through runOnUiThread, which runs at
		// once on the UI thread and posts otherwise. The progress bar is shown on prepare, and
		// hidden on prepared, completion or error.
		mAudioView.setOnCallback(new AudioView.OnCallback()
		{
			@Override
			public void onError(final int what)
			{
				MainActivity.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						mWaitView.setVisibility(View.INVISIBLE);
						switch (what)
						{
							case AudioView.ERROR_CONNECTION:
								Util.showToast(MainActivity.this, R.string.error_connection, Color.RED, R.drawable.ic_action_error);
								break;
							case AudioView.ERROR_LOADING:
								Util.showToast(MainActivity.this, R.string.error_loading, Color.RED, R.drawable.ic_action_error);
								break;
							default:
								Util.showToast(MainActivity.this, R.string.error, Color.RED, R.drawable.ic_action_error);
								break;
						}
					}
				});
			}
			
			@Override
			public void onPrepare()
			{
				MainActivity.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						mWaitView.setVisibility(View.VISIBLE);
					}
				});
			}
			
			@Override
			public void onPrepared()
			{
				MainActivity.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						mWaitView.setVisibility(View.GONE);
						mAudioView.setVisibility(View.VISIBLE);
					}
				});
			}

			@Override
			public void onComplete()
			{
				MainActivity.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						mWaitView.setVisibility(View.GONE);
						mAudioView.setVisibility(View.GONE);
					}
				});
			}
		});

		mWaitingDialog.setOnDialogCanceled(new WaitingDialogFragment.OnCanceledListener()
		{
			@Override
			public void onCanceled()
			{
				Log.i(TAG, "Waiting dialog canceled by user!");

				// Cancelling the waiting dialog by hand stops the load in progress.
				if (mFileLoader != null)
					mFileLoader.cancel();
			}
		});

		mAccountManager = AccountManager.get(this);

		final IntentFilter mediaFilter = new IntentFilter();   
		mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// An IntentFilter with no data scheme matches only intents without data. Media broadcasts
		// carry file: URIs, so the scheme is required for the filter to match.
		mediaFilter.addDataScheme("file");
		registerReceiver(mMediaReceiver, mediaFilter);

		final IntentFilter packageFilter = new IntentFilter();   
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry package: URIs, so this filter needs the "package" scheme for
		// the same reason.
		packageFilter.addDataScheme("package");
		registerReceiver(mPackageReceiver, packageFilter);

		final IntentFilter networkFilter = new IntentFilter();   
		networkFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkReceiver, networkFilter);

		if (savedInstanceState != null)
		{
			mFilter = savedInstanceState.getInt("FILTER");
			// The restored map can be null if no OAuth flow had started. The FragmentManager
			// restores the levels itself, so onBackStackChanged only needs to rebind mFragment and
			// rebuild the drawer.
			mAccountData = (HashMap<String, String>) savedInstanceState.getSerializable("ACCOUNT");
			onBackStackChanged();
		}
		else if (Intent.ACTION_VIEW.equals(getIntent().getAction()))
		{
			// The incoming URI is titled through LibIMC.getLabel off the UI thread, then loaded
			// like any other File.
			final String url = getIntent().getData().toString();

			mWaitingDialog.setCancelable(false);
			mWaitingDialog.show(mFragmentManager);

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					final String label = LibIMC.getLabel(url);

					MainActivity.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							mWaitingDialog.dismiss();
							mWaitingDialog.setCancelable(true);

							execute(new File().setTitle(label).setURL(url));
						}
					});
				}
			}).start();
		}
		else
		{
			execute(new File().setURL(mHome).setIcon(mHomeImRes));

			// After a package update the changelog is shown; otherwise, if the update preference
			// allows it, an automatic check runs 5000 ms later.
			if (getIntent().getBooleanExtra("PACKAGE_UPDATED", false))
				new AlertDialogBuilder(this)
						.setTitle(R.string.whats_new)
						.setIcon(R.drawable.ic_action_update)
						.setView(ChangelogFragment.createView(this, true))
						.show();
			else if (mShared.getBoolean("update", true))
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						Log.i(TAG, "Check update!");
						update(false);
					}
				}, 5000);
		}
	}

	@Override
	protected void onDestroy()
	{
		if (mFileLoader != null)
			mFileLoader.cancel();
		// Removes the pending delayed update check.
		mHandler.removeCallbacksAndMessages(null);

		mFragmentManager.removeOnBackStackChangedListener(this);

		// Each receiver registered in onCreate is unregistered here.
		unregisterReceiver(mMediaReceiver);
		unregisterReceiver(mPackageReceiver);
		unregisterReceiver(mNetworkReceiver);

		mAudioView.release();

		super.onDestroy();
	}

	@Override
	public void onFileItemClick(FileItem item, int position)
	{
		if (mFragment.isEditing())
		{
			item.toggleChecked();
			mFragment.notifyDataSetChanged();

			if ("services://".equals(mFragment.getURL()))
			{
				final HashMap<String,String> data = new HashMap<String,String>();
				data.put("hidden", item.isChecked() ? "false" : "true");

				LibIMC.set(mFragment.getURL(), item.getId(), data);
			}
		}
		else
			execute(new File(item, mFragment.getURL()).setPlaylist(mFragment).setSelection(position));
	}

	@Override
	public void onFileItemLongClick(FileItem item, int position)
	{
		// In edit mode a long press moves the item up one place instead of opening the menu.
		if (mFragment.isEditing())
			mFragment.moveUp(position);
		else
			showItemMenu(item, position);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			// HOME is passed on only in edit mode; otherwise it falls through and acts like MENU,
			// opening the drawer.
			case KeyEvent.KEYCODE_HOME:
				if (mFragment.isEditing())
					return super.onKeyDown(keyCode, event);
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_MOVE_HOME:
				// In edit mode MENU and MOVE_HOME move the selected item up instead of opening the
				// drawer.
				if (mFragment.isEditing())
					mFragment.moveUp(mFragment.getSelectedItemPosition());
				else
					mDrawerLayout.openDrawer();
				break;
			case KeyEvent.KEYCODE_1:
			case KeyEvent.KEYCODE_2:
			case KeyEvent.KEYCODE_3:
			case KeyEvent.KEYCODE_4:
			case KeyEvent.KEYCODE_5:
			case KeyEvent.KEYCODE_6:
			case KeyEvent.KEYCODE_7:
			case KeyEvent.KEYCODE_8:
			case KeyEvent.KEYCODE_9:
				ArrayList<MenuItem> menuItems = mFragment.getMenuItems();
				if (menuItems != null)
				{
					// Keys 1 to 9 map to menu indexes 0 to 8. For example KEYCODE_3 gives 2, and
					// an index past the list's end does nothing.
					int pos = keyCode - KeyEvent.KEYCODE_1;
					if (pos < menuItems.size())
						execute(new File(menuItems.get(pos), mFragment.getURL()));
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// In the annotation, simple or list view, with the list focused, right jumps to
				// the last item. If the list has one item or the last is already selected, the key
				// falls through to default.
				if ((mFragment.getViewId() == FileItemList.VIEW_ANNOTATION ||
						mFragment.getViewId() == FileItemList.VIEW_SIMPLE ||
						mFragment.getViewId() == FileItemList.VIEW_LIST) &&
						mFragment.isFocused())
				{
					final int count = mFragment.getCount();
					if (count > 1 && count - 1 != mFragment.getSelectedItemPosition())
					{
						mFragment.setSelection(count - 1);
						break;
					}
				}
			default:
				return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void onMenuItemClick(MenuItem item)
	{
		execute(new File(item, mFragment.getURL()));
	}

	@SuppressLint("SetTextI18n")
	@Override
	public void onNavigationSelected(int id)
	{
		mDrawerLayout.closeDrawer();

		// Captured before the switch so that the undo and add actions can reload the list that was
		// showing when the drawer was used.
		final File file = mFragment.getExistingOrCreateFile();

		switch (id)
		{
			case R.id.nav_filter_media:
				switchFilter(FileItem.FILTER_MEDIA);
				break;
			case R.id.nav_filter_video:
				// The filter value space reuses FileItem type constants next to FILTER_MEDIA and
				// FILTER_ALL; requestNavigationMenu maps the same values back to the drawer items.
				switchFilter(FileItem.TYPE_VIDEO);
				break;
			case R.id.nav_filter_audio:
				switchFilter(FileItem.TYPE_AUDIO);
				break;
			case R.id.nav_filter_photo:
				switchFilter(FileItem.TYPE_PHOTO);
				break;
			case R.id.nav_filter_document:
				switchFilter(FileItem.TYPE_DOCUMENT);
				break;
			case R.id.nav_filter_all:
				switchFilter(FileItem.FILTER_ALL);
				break;
			case R.id.nav_view_grid:
				setView(FileItemList.VIEW_GRID);
				break;
			case R.id.nav_view_list:
				setView(FileItemList.VIEW_LIST);
				break;

			case R.id.nav_view:
				showViewDialog();
				break;

			case R.id.nav_scheduler:
				pushBackStack(new ScheduleFragment().setTitle(R.string.scheduler).setIcon(R.drawable.ic_action_schedule));
				break;
			case R.id.nav_settings:
				pushBackStack(new SettingsFragment().setTitle(R.string.settings).setIcon(R.drawable.ic_action_settings));
				break;
			case R.id.nav_changelog:
				pushBackStack(new ChangelogFragment().setTitle(R.string.changelog).setIcon(R.drawable.ic_action_changelog));
				break;
			case R.id.nav_about:
				pushBackStack(new AboutFragment().setTitle(R.string.about).setIcon(R.drawable.ic_action_about));
				break;
			case R.id.nav_exfav:
				Context context = getApplicationContext();
				// Started from the application context, which has no task of its own, so
				// FLAG_ACTIVITY_NEW_TASK is required.
				Intent dialogIntent = new Intent(context, exFav.class);
				dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(dialogIntent);
				break;
			case R.id.nav_quit:
				Mediacenter.release();
				finish();
				break;
			case R.id.nav_update:
				update(true);
				break;
			case R.id.nav_clear:
				showCacheDialog();
				break;
			case R.id.nav_search:
				final EditText userInput = new EditText(this);
				userInput.setInputType(InputType.TYPE_CLASS_TEXT);

				new AlertDialogBuilder(this).setTitle(R.string.enter_search_text).setIcon(R.drawable.ic_action_search).
						setView(userInput).
						setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								Editable result = userInput.getText();

								mFragment.setSearchText(result != null?result.toString():null);
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
				}).show();
				break;

			case R.id.nav_manage:
				mFragment.setEditing(true);
				mFragment.notifyDataSetChanged();
				break;
			case R.id.nav_undo:
				mFragment.setEditing(false);
				mFragment.notifyDataSetChanged();

				// Leaves edit mode, resets through LibIMC, and reloads the list to show the
				// result.
				LibIMC.reset();
				execute(file);
				break;
			case R.id.nav_mark_all:
				for (int i = 0; i < mFragment.getCount(); i++)
					mFragment.getItem(i).setChecked(true);
				mFragment.notifyDataSetChanged();
				break;
			case R.id.nav_fav_add:
			{
				// Each checked item becomes its own encoded query string, which is encoded again
				// as the value of item0, item1, and so on. Example: "title=A B" becomes
				// "title=A%20B" and then "title%3DA%2520B". If nothing is checked, the bare append
				// URL is still executed.
				StringBuilder favData = new StringBuilder();
				favData.append("favorites://localhost/?do=append");

				int count = 0;
				for (int i = 0; i < mFragment.getCount(); i++)
				{
					FileItem item = mFragment.getItem(i);
					if (item.isChecked())
					{
						String annotation = item.getAnnotation();
						// When an item has descriptions, the non-empty ones joined by newlines
						// replace its annotation.
						if (item.getDescriptions() != null && item.getDescriptions().size() > 0)
						{
							StringBuilder sb = new StringBuilder();
							for (String string : item.getDescriptions())
								if (!TextUtils.isEmpty(string))
								{
									if (sb.length() > 0)
										sb.append('\n');
									sb.append(string);
								}

							if (sb.length() > 0)
								annotation = sb.toString();
						}

						final String[] items = new String[]{"title", item.getTitle(), "url", item.getPath(), "icon", item.getIcon(), "annotation", annotation,
								"group", item.getAlbum(), "meta", item.getMeta(), "catchup-source", item.getCatchupSource(), "catchup-days", item.getCatchupDays() > 0 ? String.valueOf(item.getCatchupDays()) : null,
								"size", item.getSize() >= 0 ? String.valueOf(item.getSize()) : null, "free", item.getFree() >= 0 ? String.valueOf(item.getFree()) : null, "start", item.getStart() > 0 ? String.valueOf(item.getStart()) : null,
								"duration", item.getDuration() >= 0 ? String.valueOf(item.getDuration()) : null};

						StringBuilder sb = new StringBuilder();
						for (int m = 0; m < items.length; m += 2)
						{
							if (!TextUtils.isEmpty(items[m + 1]))
							{
								if (sb.length() > 0)
									sb.append('&');
								sb.append(items[m]).append('=').append(Uri.encode(items[m + 1]));
							}
						}

						favData.append('&').append("item").append(count++).append('=').append(Uri.encode(sb.toString()));
					}
				}

				execute(new File(favData.toString()));
				break;
			}
			case R.id.nav_delete_marked:
			{
				// The first pass only counts id-based and path-based checked items so that the two
				// arrays can be sized exactly; the second pass fills them.
				int countUrl = 0;
				int countId = 0;
				for (int i = 0; i < mFragment.getCount(); i++)
				{
					FileItem item = mFragment.getItem(i);
					if (item.isChecked())
					{
						if (item.getId() > 0)
							countId++;
						else
							countUrl++;
					}
				}

				if (countId + countUrl > 0)
				{
					final long[] idRemoveItems = new long[countId];
					final String[] urlRemoveItems = new String[countUrl];

					StringBuilder removeItems = new StringBuilder();
					removeItems.append(getString(R.string.remove));
					removeItems.append(':');

					countId = 0;
					countUrl = 0;
					int count = 0;
					for (int i = 0; i < mFragment.getCount(); i++)
					{
						FileItem item = mFragment.getItem(i);
						if (item.isChecked())
						{
							// At most ten titles are listed. Example: with twelve checked, ten
							// titles appear followed by one "........" line.
							if (count < 10)
								removeItems.append('\n').append(item.getTitle());
							else if (count == 10)
								removeItems.append("\n........");
							count++;

							if (item.getId() > 0)
								idRemoveItems[countId++] = item.getId();
							else
								urlRemoveItems[countUrl++] = item.getPath();
						}
					}

					new AlertDialogBuilder(this)
							.setTitle(R.string.confirmation)
							.setMessage(removeItems.toString()).setPositiveButton(R.string.remove, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (idRemoveItems.length > 0)
								LibIMC.remove(mFragment.getURL(), idRemoveItems);

							if (urlRemoveItems.length > 0)
								LibIMC.remove(urlRemoveItems);

							// After removal, edit mode ends, the drawer is rebuilt and the list is
							// reloaded.
							mFragment.setEditing(false);
							requestNavigationMenu();

							execute(mFragment.getFile());
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					}).show();
				}
				break;
			}

			case R.id.nav_addlink:
				// Opens the editor pre-filled with the current list's URL, title and icon, with no
				// annotation.
				new EditDialog(this).setData(file.getURL(), file.getTitle(), file.getIcon(), null).show();
				break;
			case R.id.nav_add:
				new EditDialog(this).setOnClickListener(new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Reloads the current list after a new link is saved.
						execute(file);
					}
				}).show();
				break;
			case R.id.nav_favorites:
				execute(new File().setURL("favorites://").setTitle(R.string.favorites).setIcon("asset://favorites.png"));
				break;
		}

		// Runs after every drawer action so that its entries match the new mode, filter or view.
		requestNavigationMenu();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Read after super.onPause(); onResume uses it to give focus back to the list.
		mFocused = mFragment.isFocused();
	}

	/**
	 * Dispatches a FileLoader result by its code. Every case except INFO_START dismisses the
	 * waiting dialog, either directly or through onComplete or onBackPressed.
	 */
	@Override
	public void onPrepared(File file, int what, int arg)
	{
		switch (what)
		{
			case FileLoader.INFO_START:
				mWaitingDialog.show(mFragmentManager);
				break;
			case FileLoader.INFO_COMPLETE:
				if (file.getType() == FileItem.TYPE_FOLDER && !TextUtils.isEmpty(file.getURL()) && file.getItems() != null)
				{
					if (FileUtils.hasScheme(file.getURL(), "file"))
					{
						// A local Blu-ray or DVD folder can be played directly as a disc
						String discUrl = null;
						for (FileItem next : file.getItems())
						{
							if (next.getType() == FileItem.TYPE_FOLDER)
							{
								if ("BDMV".equals(next.getTitle()))
								{
									discUrl = "bluray:///" + file.getURL().substring(8);
									break;
								}
								else if ("VIDEO_TS".equals(next.getTitle()))
								{
									discUrl = "dvd:///" + file.getURL().substring(8);
									break;
								}
							}
						}

						// The user can play the disc in Playback with the dvdplayer preferences,
						// or open it as a normal folder through onComplete. The break skips the
						// onComplete below so the folder is not pushed twice.
						if (discUrl != null)
						{
							mWaitingDialog.dismiss();

							final String data = discUrl;

							new AlertDialogBuilder(this)
									.addDimBehind()
									.setMessage(file.getTitle())
									.setPositiveButton(R.string.path_play, new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int id)
										{
											try
											{
												Intent intent = new Intent(MainActivity.this, Playback.class);
												intent.putExtra("pref_name", "dvdplayer");
												intent.setData(Uri.parse(data));
												intent.putExtra("directly", true);
												intent.putExtra("title", file.getTitle());
												intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
												startActivity(intent);
											}
											catch (Exception e)
											{
												e.printStackTrace();
											}
										}
									}).setNegativeButton(R.string.open, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.cancel();
									onComplete(file);
								}
							}).show();
							break;
						}
					}
				}
				onComplete(file);
				break;
			case FileLoader.INFO_STREAM:
				mWaitingDialog.dismiss();
				mAudioView.stop();
				FileUtils.playVideo(this, true, file);
				break;
			case FileLoader.INFO_VIDEO:
				mWaitingDialog.dismiss();
				mAudioView.stop();
				// Unlike INFO_STREAM, the file is given slaves from the current list before
				// playback.
				FileUtils.playVideo(this, false, file.setSlaves(mFragment));
				break;
			case FileLoader.INFO_PLAYBACK:
				mWaitingDialog.dismiss();
				mAudioView.stop();

				Intent intent = new Intent(this, Playback.class);
				FileUtils.setExtraFile(intent, file.setSlaves(mFragment));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Request code 0 routes Playback's result to the setSelection branch of
				// onActivityResult.
				startActivityForResult(intent, 0);
				break;
			case FileLoader.INFO_AUDIO:
				mWaitingDialog.dismiss();
				mAudioView.pause();

				// The audioplayer preference, "internal" by default, picks the built-in AudioView
				// or another app. Current audio is paused first.
				if ("internal".equals(mShared.getString("audioplayer", "internal")))
					mAudioView.playAudio(file);
				else
					FileUtils.openWith(MainActivity.this, file.getURL());
				break;
			case FileLoader.INFO_PHOTO:
				mWaitingDialog.dismiss();
				if ("internal".equals(mShared.getString("pictureviewer", "internal")))
					FileUtils.showPicture(this, file);
				else
					FileUtils.openWith(this, file.getURL());
				break;
			case FileLoader.INFO_TEXT:
				mWaitingDialog.dismiss();
				if ("internal".equals(mShared.getString("textviewer", "internal")))
					FileUtils.showText(this, file.getURL(), file.getTitle());
				else
					FileUtils.openWith(this, file.getURL());
				break;
			case FileLoader.INFO_OPEN:
				mWaitingDialog.dismiss();

				String url = file.getURL();
				if (url != null)
				{
					// Fileable URLs with a txt, log, nfo, info or ini extension go through the
					// text viewer setting; any other URL is opened with another app.
					if (FileUtils.isFileable(url) && FileUtils.hasExt(url, "txt,log,nfo,info,ini"))
					{
						if ("internal".equals(mShared.getString("textviewer", "internal")))
							FileUtils.showText(this, url, file.getTitle());
						else
							FileUtils.openWith(this, url);
					}
					else
						FileUtils.openWith(this, url);
				}
				break;
			case FileLoader.INFO_BACK:
				mWaitingDialog.dismiss();
				onBackPressed();
				break;
			case FileLoader.INFO_DISMISS:
				mWaitingDialog.dismiss();
				break;
			case FileLoader.INFO_REFRESH:
				mWaitingDialog.dismiss();
				if (mFragment.getFile() != null)
					execute(mFragment.getFile());
				break;
			case FileLoader.INFO_ERROR:
				mWaitingDialog.dismiss();

				// arg is passed where other toasts pass a string resource id.
				Util.showToast(this, arg, Color.RED, R.drawable.ic_action_error);
				break;
			case FileLoader.INFO_AUTH_TOKEN:
				mWaitingDialog.dismiss();

				// Starts the OAuth flow. The fields needed later are stored, an account with the
				// file's user name is preselected if one exists, and the chooser is limited to the
				// file's account type. Its result continues in onActivityResult under
				// ACCOUNT_CODE.
				mAccountData = new HashMap<String, String>();
				mAccountData.put("url", file.getURL());
				mAccountData.put("scope", file.getScope());
				mAccountData.put("type", file.getTypeStr());
				mAccountData.put("username", file.getUserName());

				Account account = null;
				if (!TextUtils.isEmpty(file.getUserName()))
					for (Account item : mAccountManager.getAccountsByType(file.getTypeStr()))
					{
						if (item.name.equals(file.getUserName()))
						{
							account = item;
							break;
						}
					}

				Log.v(TAG, "scope " + file.getScope() + " type " + file.getTypeStr());

				startActivityForResult(AccountManager.newChooseAccountIntent(account, null, new String[]
				{
					file.getTypeStr()
                }, false, null, null, null, null), ACCOUNT_CODE);
				break;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mFragment.notifySummaryChanged();
		if (mFocused)
			mFragment.requestFocus();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (mFileLoader != null)
			mFileLoader.cancel();

		// Restored in onCreate. The account map goes in as Serializable and may be null.
		outState.putInt("FILTER", mFilter);
		outState.putSerializable("ACCOUNT", mAccountData);
	}

	public void requestNavigationMenu()
	{
		mNavigationView.setGroupVisible(R.id.nav_group_view, mFragment.getViewType() != null && !mFragment.isEditing());
		switch (mFragment.getViewId())
		{
			case FileItemList.VIEW_GRID:
				mNavigationView.setGroupChecked(R.id.nav_group_view, R.id.nav_view_grid);
				break;
			case FileItemList.VIEW_LIST:
				mNavigationView.setGroupChecked(R.id.nav_group_view, R.id.nav_view_list);
				break;
		}

		mNavigationView.setGroupVisible(R.id.nav_group_filter, mFragment.isFilterable() && !mFragment.isEditing());
		switch (mFilter)
		{
			case FileItem.FILTER_MEDIA:
				mNavigationView.setGroupChecked(R.id.nav_group_filter, R.id.nav_filter_media);
				break;
			case FileItem.TYPE_VIDEO:
				mNavigationView.setGroupChecked(R.id.nav_group_filter, R.id.nav_filter_video);
				break;
			case FileItem.TYPE_AUDIO:
				mNavigationView.setGroupChecked(R.id.nav_group_filter, R.id.nav_filter_audio);
				break;
			case FileItem.TYPE_PHOTO:
				mNavigationView.setGroupChecked(R.id.nav_group_filter, R.id.nav_filter_photo);
				break;
			case FileItem.TYPE_DOCUMENT:
				mNavigationView.setGroupChecked(R.id.nav_group_filter, R.id.nav_filter_document);
				break;
			case FileItem.FILTER_ALL:
				mNavigationView.setGroupChecked(R.id.nav_group_filter, R.id.nav_filter_all);
				break;
		}

		mNavigationView.setVisible(R.id.nav_view, false);

		final boolean services = "services://".equals(mFragment.getURL());
		mNavigationView.setVisible(R.id.nav_undo, services && mFragment.isEditing());
		mNavigationView.setVisible(R.id.nav_add, services && !mFragment.isEditing());
		mNavigationView.setVisible(R.id.nav_manage, !mFragment.isEditing());
		mNavigationView.setVisible(R.id.nav_mark_all, !services && mFragment.isEditing());
		mNavigationView.setVisible(R.id.nav_fav_add, !services && mFragment.isEditing() && !"favorites://".equals(mFragment.getURL()));
		mNavigationView.setVisible(R.id.nav_delete_marked, !services && mFragment.isEditing() && mFragment.isRemoveable());
		// Adding the current list as a link needs more than two breadcrumb entries and a fragment
		// with menu id 0.
		mNavigationView.setVisible(R.id.nav_addlink, mFragmentListView.size() > 2 && mFragment.getMenuId() == 0);
		mNavigationView.setVisible(R.id.nav_search, !"services://".equals(mFragment.getURL()));
		mNavigationView.setVisible(R.id.nav_favorites, !services && !"favorites://".equals(mFragment.getURL()));
		mNavigationView.setVisible(R.id.nav_scheduler, true);
		mNavigationView.setVisible(R.id.nav_settings, true);
		mNavigationView.setVisible(R.id.nav_changelog, true);
		mNavigationView.setVisible(R.id.nav_about, true);

		// Any drawer entry whose id a back-stack fragment returns from getMenuId is hidden.
		int count = mFragmentManager.getBackStackEntryCount();
		for (int i = 0; i < count; i++)
		{
			BaseFragment fragment = (BaseFragment)mFragmentManager.findFragmentByTag(Integer.toString(i));
			if (fragment != null && fragment.getMenuId() != 0)
				mNavigationView.setVisible(fragment.getMenuId(), false);
		}

		mNavigationView.requestLayout();
	}

	/**
	 * Saves the filter in preferences and applies it to the current fragment. Other levels receive
	 * it when they return to the top in onBackStackChanged, unless they are not filterable.
	 */
	public void switchFilter(int filter)
	{
		mFilter = filter;

		SharedPreferences.Editor editor = mShared.edit();
		editor.putInt("FILTER", mFilter);
		editor.apply();

		mFragment.setFilter(mFilter);
		mFragment.notifyDataSetChanged();
	}
}
