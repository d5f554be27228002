package com.elreza.ducksound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves {@link Playlist} objects in a background thread using
 * a Service (an {@link IntentService}, to be exact).
 */
public class Audioplayer_1589760511_c2402a1373_PlaylistManager extends IntentService
{
	/**
	 * Every intent for this service must carry one of these actions. CANCEL is acted on in
	 * onStartCommand, on the main thread, so it can reach a load or expand running on the worker
	 * thread.
	 */
	private static final String ACTION_LOAD	= "com.elreza.ducksound.Audioplayer_1589760511_c2402a1373.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND	= "com.elreza.ducksound.Audioplayer_1589760511_c2402a1373.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE		= "com.elreza.ducksound.Audioplayer_1589760511_c2402a1373.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL	= "com.elreza.ducksound.Audioplayer_1589760511_c2402a1373.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED		= "com.elreza.ducksound.Audioplayer_1589760511_c2402a1373.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED	= "com.elreza.ducksound.Audioplayer_1589760511_c2402a1373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED	= "com.elreza.ducksound.Audioplayer_1589760511_c2402a1373.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED		= "com.elreza.ducksound.Audioplayer_1589760511_c2402a1373.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR				= "com.elreza.ducksound.Audioplayer_1589760511_c2402a1373.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys use a shorter prefix than the actions. Senders and receivers must use these exact
	 * strings.
	 */
	private static final String EXTRA_FILENAME						= "com.elreza.ducksound.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID					= "com.elreza.ducksound.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID					= "com.elreza.ducksound.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID			= "com.elreza.ducksound.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID				= "com.elreza.ducksound.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS				= "com.elreza.ducksound.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING			= "com.elreza.ducksound.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS						= "com.elreza.ducksound.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID					= "com.elreza.ducksound.PlaylistManager.extra.PLAYLIST_ID";
	
	// Name of the SharedPreferences file holding the last status
	private static final String PREFS_NAME = "com.elreza.ducksound.Audioplayer_1589760511_c2402a1373.PlaylistManager";
	/**
	 * Stores the enum constant's name(). getStatus parses it back with valueOf, so only constant
	 * names may be written here.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 *  Creates an intent that loads a playlist from a file.
	 * @param context
	 * @param filename	If not empty ("", null, etc) a playlist file by that name
	 * 			will be loaded if found.
	 * @return		The load intent for this service; the loaded playlist is
	 * 			never considered stale.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589760511_c2402a1373_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 means the loaded playlist is never stale. Without this extra, onHandleIntent uses a
		// default age of 86400000 ms (24 hours).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy change these from the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	
	/**
	 * Static, so it is shared by every instance in the process and outlives a single service run.
	 * EXPAND and SAVE both read this cached playlist.
	 */
	private static Playlist loadedPlaylist;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value written to SharedPreferences; broadcastError reports this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Default constructor.
	 */
	public Audioplayer_1589760511_c2402a1373_PlaylistManager()
	{
		super("Audioplayer_1589760511_c2402a1373_PlaylistManager");
	}
	
	/**
	 * Reads a playlist from a file.
	 *
	 * @param filename		A file containing a playlist.
	 * @param maxAgeMillis	A loaded playlist older than this is considered
	 * 						'stale' and not returned. Pass 0 or a negative
	 * 						number to never consider a loaded playlist stale.
	 * @return	The loaded Playlist or null if file not found, the playlist
	 * 			is stale or loading a playlist otherwise fails.
	 * @see Playlist.Loader
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist pl = null;
		this.loader = new Playlist.Loader();
		if (this.loader != null)
		{
			try {
				// Taken before loading, so time spent reading the file does not add to the age.
				long now = System.currentTimeMillis();
				
				this.loader.load(this, filename);
				
				// The loader may have been cancelled meanwhile, or have failed.
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					long age = now - this.loader.timestamp;
					// A negative age (timestamp later than now) counts as stale when maxAgeMillis
					// > 0. Example: maxAgeMillis 86400000 and a timestamp one hour old give age
					// 3600000, so the playlist is fresh.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						pl = loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					} // Else, playlist is stale
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.loader.hasFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 *  Gets the last {@link PlaylistStatus} stored by this service.
	 *
	 * @param context
	 * @return	The last PlaylistStatus stored in this service's
	 * 			SharedPreferences or
	 * 			{@link PlaylistStatus#UNKNOWN} if none is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (mPreferences != null && mPreferences.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a constant name.
			status = PlaylistStatus.valueOf(mPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Convenience method for adding an action string to a custom {@link Intent}
	 * when extending this class.
	 *
	 * @return "com.elreza.ducksound.Audioplayer_1589760511_c2402a1373.PlaylistManager."
	 */
	public static String getActionPrefix()
	{
		return "com.elreza.ducksound.Audioplayer_1589760511_c2402a1373.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audioplayer_1589760511_c2402a1373_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
		// plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
			
			this.loader = new Playlist.Loader(playlist);
			if (this.loader == null)
			{
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
				// Returning here means the error lines below run only on invalid input or an
				// IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted so the static helpers can read the status from any context, even when no
		// instance is running.
		this.putStatus(PREF_STATUS, status);
	}
	
	/**
	 * Sends an intent with a local broadcast to notify the app that a
	 * playlist has been saved.
	 *
	 * @param filename	Filename of saved playlist.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		// broadcastManager is set in onCreate; it must run before any broadcast.
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences mPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (mPreferences != null)
		{
			SharedPreferences.Editor editor = mPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so the status is stored before the next step
				// runs.
				editor.commit();
			}
		}
	}
	
	/**
	 *  Sends an intent with a local broadcast to notify the app that an error
	 *  occurred.
	 * @param filename	If loading or saving a playlist to/from a file,
	 * 			the file's name, else null.
	 * @param playlistId	If expanding a playlist, the playlist's
	 * 			id, else null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers use the status name to tell which operation failed or was cancelled.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/* ********* Static methods *********** */
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Reads the persisted status, not the live field, so no service instance is needed.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return status ==  PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/* ********* Lifecycle methods *********** */
	
	@Override
	public void onCreate()
	{	
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader is left running; only a pending or running load is cancelled.
		if (this.status != PlaylistStatus.SAVING)
		{
			// Cancel any loading, but never a save in progress.
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.Loader.State.CANCELLED;
			}
		}
		
		// A pending or running expand is cancelled whatever the status is.
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is set before the filename is checked, so an empty filename goes from
				// LOADING to ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				
				String filename		= intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis		= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename != null && !"".equals(filename))
				{
					Playlist pl = this.loadPlaylist(filename, maxAgeMillis);
					
					// Checked after the load returns. The expander may be left over from an
					// earlier EXPAND handled by this same instance.
					if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
					{
						// User cancelled the operation
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else
					{					
						if (pl != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Cache loaded playlist in this process.
							loadedPlaylist = pl;
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason the playlist is missing, for example NOT_FOUND,
							// STALE or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					// Not loading playlist from service, so
					// null is passed as the playlist id.
					this.broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Local copy, so a concurrent setLoadedPlaylist cannot swap the playlist
				// mid-expand.
				Playlist loaded = loadedPlaylist;
				if (loaded == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				
				String playlistId = loaded.id;
				// All four resource-id extras must be supplied. An absent one yields 0, which
				// getStringArray does not accept as a resource id.
				int filesResId	= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId	= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResId	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId	= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename	= intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a non-empty filename. A null filename gets past
				// this check and savePlaylist then rejects it.
				boolean save		= !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist pl = null;
				// cancelled is only ever set to true, so once a cancel arrives every later intent
				// in this instance takes this branch, and ends there.
				if (cancelled)
				{
					// User cancelled the operation
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, loaded.id);
					return;
				}
				else
				{
					if (loaded != null)
					{
						// The arrays are loaded from resource IDs passed
						// in by the client.
						Resources r = this.getResources();
						if (r != null)
						{
							this.expander = new Playlist.Expander(loaded.id, loaded.name);
							if (this.expander != null)
							{		
								String[] files	= r.getStringArray(filesResId);
								String[] titles	= r.getStringArray(titlesResId);
								String[] descs	= r.getStringArray(descsResId);
								String[] types	= r.getStringArray(typesResId);
								// Only tracks are added; the loaded playlist's metadata is carried
								// over unchanged.
								this.expander.description = loaded.description;
								this.expander.created = loaded.created;
								this.expander.author = loaded.author;
								this.expander.modified = loaded.modified;
								pl = this.expander.addTracks(files, titles, descs, types).build(); 
							}
						}
					}
				}
				
				if (this.expander != null && this.expander.isCancelled())
				{
					// User cancelled the operation
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				else
				{
					if (pl != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(pl);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the cache, so a later SAVE writes the expanded playlist.
						loadedPlaylist = pl;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
						
						// Runs after the EXPANDED broadcast; the status then moves through SAVING
						// to SAVED or ERROR_SAVING.
						if (save) {
							this.savePlaylist(pl, filename);
						}
					}
					else if (!cancelled)
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Expanding playlist from service, therefore
						// playlist is not loaded from a file, so null
						// is passed as the filename.
						this.broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// This local shadows the static field of the same name.
				Playlist loadedPlaylist = getLoadedPlaylist();
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so cancellation reaches a job already
	 * running. The CANCEL intent is then queued and does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				
				if (this.loader != null) {
					this.loader.state = Playlist.Loader.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels a pending or running loader or
				// expander again.
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
