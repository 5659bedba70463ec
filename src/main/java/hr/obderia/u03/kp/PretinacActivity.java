/*
 * Hosts the signed-in mailbox screen: without a session cookie it hands off to LoginActivity,
 * otherwise it shows a folder list or a message's details in the content frame and a menu in the
 * side frame. Fragments call back into it to switch content, move or mark messages, and sync with
 * the server. Those requests run through a SpiceManager, and this activity is their listener. Each
 * result clears the refreshing flag and tells a shown MessageListFragment to reload and hide its
 * progress. The current folder, the personalization and the refreshing flag survive recreation
 * through the saved-state bundle.
 */
package hr.obderia.u03.kp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;

import hr.obderia.u03.kp.fragment.AboutFragment;
import hr.obderia.u03.kp.fragment.SettingsFragment;
import hr.obderia.u03.kp.menu.MenuFragment;
import hr.obderia.u03.kp.message.MessageDetailsFragment;
import hr.obderia.u03.kp.message.MessageListFragment;
import hr.obderia.u03.kp.message.OnMessageSelectedListener;
import hr.obderia.u03.kp.model.MessageListFolder;
import hr.obderia.u03.kp.model.MessageState;
import hr.obderia.u03.kp.model.Personalization;
import hr.obderia.u03.kp.model.Response;
import hr.obderia.u03.kp.model.SelectedMessage;
import hr.obderia.u03.kp.model.enumeration.Folder;
import hr.obderia.u03.kp.model.helper.UnreadMessages;
import hr.obderia.u03.kp.notification.GoogleCloudMessagingHandler;
import hr.obderia.u03.kp.personalization.PersonalizationDialogSave;
import hr.obderia.u03.kp.personalization.PersonalizationFragment;
import hr.obderia.u03.kp.provider.PretinacDatasource;
import hr.obderia.u03.kp.request.AbstractRequest;
import hr.obderia.u03.kp.request.MessageMarkRequest;
import hr.obderia.u03.kp.request.MessageMoveRequest;
import hr.obderia.u03.kp.request.MessageSyncRequest;
import hr.obderia.u03.kp.service.GsonService;
import hr.obderia.u03.kp.utils.HttpDownload;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PretinacActivity extends Activity implements PendingRequestListener<Response> {

	public static final String COOKIE_KEY = "kpCookie";
	public static final String UNREAD_MESSAGES_KEY = "kpUnreadMessages";
	public static final String OPEN_MESSAGES_ACTION = "hr.obderia.u03.kp.open_messages";
	public static final String OPEN_MESSAGE_DEATILS_ACTION = "hr.obderia.u03.kp.open_message";
	public static final String NOTIFICATION_MESSAGES_KEY = "kp_notofication_set_key";
	public static final String KP_ACCOUNT_OIB = "kp_account_oib";
	public static final String KP_ACCOUNT_INSTALLATION_ID = "kp_account_istalation_id";
	/**
	 * Static, so it outlives any one activity instance and is shared by all of them; a later put
	 * for the same Uri replaces the earlier list.
	 */
	private static final Map<Uri, ArrayList<SelectedMessage>> selectedMessagesMap = new HashMap<Uri, ArrayList<SelectedMessage>>();

	private static final String PERSONALIZATION_KEY = "kpUserPersonalization";
	private static final String FOLDER_KEY = "kpFolder";
	private static final String REFRESHING_KEY = "kpRefreshing";

	/**
	 * Requests can only be executed between spiceManager.start in onStart and shouldStop in
	 * onStop.
	 */
	private final SpiceManager spiceManager = new SpiceManager(GsonService.class);

	private Personalization personalization;

	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;

	/**
	 * Set to the inbox by every onNewIntent and read by initActionBar, so it must be set before
	 * the action bar is built.
	 */
	private MessageListFolder currentFolder;
	private PretinacDatasource datasource;
	private String cookie;
	/**
	 * True from the start of a request until its success, failure or not-found callback; the list
	 * fragment hides its rows while it is true.
	 */
	private boolean refreshing;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cookie = getIntent().getStringExtra(COOKIE_KEY); // check for session timeout

		// A missing cookie means no session: stored notifications are cleared and the launch
		// action and extras are forwarded so LoginActivity receives the same request.
		if (cookie == null) {
			getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().remove(NOTIFICATION_MESSAGES_KEY).commit(); // remove
																														// stored
																														// notifications

			Intent loginIntent = new Intent(this, LoginActivity.class);
			loginIntent.setAction(getIntent().getAction());
			if (getIntent() != null && getIntent().getExtras() != null) {
				loginIntent.putExtras(getIntent().getExtras());
			}
			startActivity(loginIntent);
			finish(); // finish activity if so

		} else {
			setContentView(R.layout.activity_pretinac);

			datasource = PretinacDatasource.getInstance(getApplicationContext());

			// Only a fresh start registers for push, loads personalization and builds the
			// fragments; on recreation only the fields are read back from the bundle.
			if (savedInstanceState == null) {

				// Push registration defaults to on when the preference has never been set.
				if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pushNotificationKey), true)) {
					GoogleCloudMessagingHandler.register(this);
				}
				personalization = new Personalization();
				personalization.setPersonalizedMapList(datasource.getMaps());

				// Called directly so the first launch chooses its content with the same rules as a
				// later intent, which also sets currentFolder before initActionBar reads it.
				onNewIntent(getIntent());

				getFragmentManager().beginTransaction().replace(R.id.menu_frame, new MenuFragment()).commit();

			} else {
				personalization = (Personalization) savedInstanceState.getSerializable(PERSONALIZATION_KEY);
				currentFolder = savedInstanceState.getParcelable(FOLDER_KEY);
				refreshing = savedInstanceState.getBoolean(REFRESHING_KEY);
			}

			// The layout may have no drawer; then the home button is not shown as up and every
			// drawer call below is skipped.
			drawerLayout = findViewById(R.id.drawer_layout);
			if (drawerLayout != null) {
				// Rebuilding the options menu on open and close lets onPrepareOptionsMenu hide
				// refresh and search while the drawer is open.
				drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_navigation_drawer, R.string.drawer_open,
						R.string.drawer_close) {

					public void onDrawerClosed(View view) {
						invalidateOptionsMenu();
					}

					public void onDrawerOpened(View drawerView) {
						invalidateOptionsMenu();
					}

				};

				drawerLayout.setDrawerListener(drawerToggle);
				drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

				initActionBar(true);
			} else {
				initActionBar(false);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (drawerToggle != null) {
			drawerToggle.syncState();
		}
		// Only a fresh start begins a sync; after recreation, requests still running are
		// reattached in onRestoreInstanceState.
		if (savedInstanceState == null) {
			syncMessagesWithServer();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Each incoming intent drops the stored notification set and starts again from the inbox.
		getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().remove(NOTIFICATION_MESSAGES_KEY).commit();
		currentFolder = new MessageListFolder(getResources().getString(R.string.inbox), Folder.INBOX, 0, R.drawable.selector_inbox_icon);

		// The security level is stored as a string and parsed, so it must hold an integer.
		SharedPreferences sharedPref = getSharedPreferences("securityLevelPreferences", MODE_PRIVATE);
		if (sharedPref.contains("securityLevel")) {
			String string = sharedPref.getString("securityLevel", null);
			int securityLevel = Integer.parseInt(string);

			// For a details request the message's level is compared with the stored level; with a
			// stored level of 2, a level 3 message opens the inbox list instead, while a level 2
			// message opens its details.
			if (OPEN_MESSAGE_DEATILS_ACTION.equals(intent.getAction())) {

				Bundle args = new Bundle();
				args.putString("message_uuid_key", intent.getStringExtra("message_uuid_key"));

				// The message_security_level extra must be a numeric string.
				if (Integer.parseInt(intent.getStringExtra("message_security_level")) > securityLevel)
				{
					switchContent(currentFolder);
				}
				else {
					showMessageDetails(args);
				}
			} else if(((PretinacApplication)getApplication()).getReauthenticationMessageUuid() != null && Integer.parseInt(((PretinacApplication) getApplication()).getReauthenticationMinSecurityLevel()) <= securityLevel){

				// A pending reauthentication uuid whose minimum level is at most the stored level
				// opens that message; both pending values are cleared so it opens only once.
				Bundle args = new Bundle();
				args.putString("message_uuid_key", ((PretinacApplication) getApplication()).getReauthenticationMessageUuid());
				((PretinacApplication) getApplication()).setReauthenticationMessageUuid(null);
				((PretinacApplication) getApplication()).setReauthenticationMinSecurityLevel(null);
				showMessageDetails(args);

			}
			else {
				// In any other case the inbox list is shown and pending reauthentication values
				// are discarded.
				switchContent(currentFolder);
				((PretinacApplication) getApplication()).setReauthenticationMessageUuid(null);
				((PretinacApplication) getApplication()).setReauthenticationMinSecurityLevel(null);
			}
		} else {
			// First run: a default level is written before the intent is handled.
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("securityLevel", "2"); //inicijal
			editor.commit();
			// With the default level stored, the intent is handled as on any later start.
			onNewIntent(intent);
		}
	}

	private void showMessageDetails(Bundle args) {
		MessageDetailsFragment mdf = new MessageDetailsFragment();
		mdf.setArguments(args);
		switchContent(mdf);
	}

	@Override
	protected void onStart() {
		super.onStart();
		spiceManager.start(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		spiceManager.shouldStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(PERSONALIZATION_KEY, personalization);
		outState.putParcelable(FOLDER_KEY, currentFolder);
		outState.putBoolean(REFRESHING_KEY, refreshing);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The string keys must match the cache keys given to execute, or a request still running
		// would not find this listener.
		spiceManager.addListenerIfPending(Response.class, "MessageSyncRequest", this);
		spiceManager.addListenerIfPending(Response.class, "MessageMoveRequest", this);
		spiceManager.addListenerIfPending(Response.class, "MessageMarkRequest", this);
	}

	/**
	 * Needs currentFolder set, because the subtitle shows its name.
	 */
	private void initActionBar(boolean displayHomeAsUpEnabled) {
		ActionBar actionBar = getActionBar();

		actionBar.setIcon(R.drawable.ic_logo);
		actionBar.setDisplayHomeAsUpEnabled(displayHomeAsUpEnabled);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.action_bar_custom_view);

		((TextView) actionBar.getCustomView().findViewById(R.id.action_bar_subtitle)).setText(currentFolder.getName());
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (drawerLayout != null) {
			// With no drawer, refresh and search keep the visibility the menu gives them.
			boolean drawOpen = drawerLayout.isDrawerOpen(GravityCompat.START);
			MenuItem menuItem = menu.findItem(R.id.refresh_menu);

			if (menuItem != null)
				menuItem.setVisible(!drawOpen);

			menuItem = menu.findItem(R.id.search_menu);

			if (menuItem != null)
				menuItem.setVisible(!drawOpen);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);

		switch (item.getItemId()) {
		// With a drawer, home toggles it over a folder list and returns to the current folder's
		// list from any other screen; with no drawer it does nothing.
		case android.R.id.home:
			if (drawerToggle != null) {
				if (fragment instanceof MessageListFragment) {
					drawerToggle.onOptionsItemSelected(item);
				} else {
					switchContent();
				}
			}
			break;
		case R.id.refresh_menu:
			syncMessagesWithServer();
			break;
		case R.id.settings_menu:
			switchContent(new SettingsFragment());
			break;
		// Logging off hands the cookie to LoginActivity with an uninitialize action and closes
		// this screen.
		case R.id.logoff_menu:
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.setAction("hr.obderia.u03.kp.uninitalize.action");
            loginIntent.putExtra(COOKIE_KEY, cookie);
			startActivity(loginIntent);
			finish();
			break;
		case R.id.about_menu:			
			switchContent(new AboutFragment());
			break;
		case R.id.instructions_menu:
			callAsyncPdf();
			break;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
		return true;
	}

	private void callAsyncPdf() {
		new HttpDownload(this).execute();
	}

	private void showPdf() {
		File file = new File(Environment.getExternalStorageDirectory() + "/pdf/Upute_mPretinac.pdf");
		Uri uri = Uri.fromFile(file);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		startActivity(Intent.createChooser(intent, "Izaberite aplikaciju"));
	}

	/**
	 * Locks the drawer closed and makes home act as up, for screens that are not a folder list.
	 */
	public void disableDrawer() {
		if (drawerLayout != null) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
			drawerToggle.setDrawerIndicatorEnabled(false);
		}

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * With a drawer the indicator returns; without one the up arrow is removed.
	 */
	public void enableDrawer() {
		if (drawerLayout != null) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
			drawerToggle.setDrawerIndicatorEnabled(true);
		} else {
			getActionBar().setDisplayHomeAsUpEnabled(false);
		}
	}

	/**
	 * The flag is set before notifying so the list hides at once; the result arrives in
	 * onRequestSuccess or onRequestFailure.
	 */
	public void syncMessagesWithServer() {
		refreshing = true;
		notifyListFragmentAboutProgress();

		MessageSyncRequest request = new MessageSyncRequest(this);
		// The one-second value is the cache expiry for the key "MessageSyncRequest".
		spiceManager.execute(request, "MessageSyncRequest", DurationInMillis.ONE_SECOND, this);
	}

	public void updateMessagesStatus(MessageListFolder destinationFolder, List<SelectedMessage> messages) {
		// moving to trash from within trash empties the selected messages instead
		if (destinationFolder.getFolder() == Folder.TRASH && currentFolder.getFolder() == Folder.TRASH)
			destinationFolder = new MessageListFolder(Folder.EMPTY);

		// The request is given the destination folder, which may have been replaced by the
		// empty-folder target above.
		MessageMoveRequest request = new MessageMoveRequest(this, destinationFolder, messages);
		spiceManager.execute(request, "MessageMoveRequest", DurationInMillis.ONE_SECOND, this);
	}

	public void updateMessagesState(MessageState state, List<SelectedMessage> messages) {
		MessageMarkRequest request = new MessageMarkRequest(this, state, messages);
		spiceManager.execute(request, "MessageMarkRequest", DurationInMillis.ONE_SECOND, this);
	}

	/**
	 * The replacement is committed immediately, and the drawer closes so the new content is
	 * visible.
	 */
	public void switchContent(Fragment fragment) {
		getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();

		if (drawerLayout != null)
			drawerLayout.closeDrawer(GravityCompat.START);
	}

	/**
	 * A new list fragment is made only when a different fragment is shown or the folder differs;
	 * choosing the folder already shown just closes the drawer.
	 */
	public void switchContent(MessageListFolder folder) {
		Fragment currentFragment = getFragmentManager().findFragmentById(R.id.content_frame);

		if (!(currentFragment instanceof MessageListFragment) || !currentFolder.equals(folder)) {
			// The menu frame is made visible again in case another screen hid it.
			findViewById(R.id.menu_frame).setVisibility(View.VISIBLE);

			this.currentFolder = folder;
			switchContent(new MessageListFragment());

			if (getActionBar() != null && getActionBar().getCustomView() != null) {
				((TextView) getActionBar().getCustomView().findViewById(R.id.action_bar_subtitle)).setText(currentFolder.getName());
			}
		} else if (drawerLayout != null) {
			drawerLayout.closeDrawer(GravityCompat.START);
		}
	}

	public void switchContent() {
		switchContent(currentFolder);
	}

	/**
	 * Over a folder list this ends the list's action mode, reached through its item-selected
	 * listener, which must be an OnMessageSelectedListener; elsewhere it returns to the current
	 * folder's list.
	 */
	public void onDismissMoveMessageDialog() {
		Fragment currentFragment = getFragmentManager().findFragmentById(R.id.content_frame);

		if (currentFragment instanceof MessageListFragment) {
			((OnMessageSelectedListener) ((MessageListFragment) currentFragment).getListView().getOnItemSelectedListener()).getActionMode().finish();
		} else {
			switchContent();
		}
	}

	/**
	 * Details, settings and about go back to the folder list; personalization asks whether to save
	 * its map list; anywhere else the user is logged out and the activity closes.
	 */
	@Override
	public void onBackPressed() {
		Fragment currentFragment = getFragmentManager().findFragmentById(R.id.content_frame);

		if (currentFragment instanceof MessageDetailsFragment || currentFragment instanceof SettingsFragment
				|| currentFragment instanceof AboutFragment) {
			switchContent();
		} else if (currentFragment instanceof PersonalizationFragment) {

			PersonalizationDialogSave dialog = PersonalizationDialogSave.newInstance(((PersonalizationFragment) currentFragment)
					.getMapList());
			dialog.show(getFragmentManager(), "PersonalizationDialogSave");
		} else {
			// logout request
			getSpiceManager().execute(new AbstractRequest<Integer>(Integer.class, cookie, null) {
				@Override
				public Integer loadDataFromNetwork() throws Exception {
					return getRestTemplate().postForObject(
							"https://pretinac.gov.hr/KorisnickiPretinac/mobile/secure/home/user/logout",
							null, Integer.class);
				}
			}, null);

			super.onBackPressed();
		}

	}

	/**
	 * Only a menu fragment already attached to the menu frame is updated.
	 */
	public void updateUnreadMessages(UnreadMessages unreadMessages) {
		MenuFragment menuFragment = (MenuFragment) getFragmentManager().findFragmentById(R.id.menu_frame);
		if (menuFragment != null)
			menuFragment.updateUnreadMessages(unreadMessages);
	}

	/**
	 * A failure whose cause message contains 901 ends the session: a timeout toast is shown and
	 * login opens without this activity's extras.
	 */
	@Override
	public void onRequestFailure(SpiceException exception) {
		// check if session timed out
        if (exception != null && exception.getCause() != null && exception.getCause().getMessage() != null && exception.getCause().getMessage().contains("901")) {
            Toast.makeText(this, R.string.errorSessionTimeOut, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish(); // finish activity if so
        } else {
            // Only a missing network gets its own toast; every other failure just ends the
            // refresh.
            if (exception != null && exception instanceof NoNetworkException) {
                Toast.makeText(this, R.string.errorNoInternetConnection, Toast.LENGTH_SHORT).show();
            }
            refreshing = false;
            notifyListFragmentAboutDataChange();
            notifyListFragmentAboutProgress();
        }
	}

	@Override
	public void onRequestSuccess(Response response) {
		// New personalization rebuilds the menu fragment with the unread counts passed as
		// arguments; otherwise only the counts in the current menu are updated.
		if (response.getPersonalization() != null) {
			personalization = response.getPersonalization();

			MenuFragment menuFragemnt = new MenuFragment();
			Bundle args = new Bundle(1);
			args.putSerializable(UNREAD_MESSAGES_KEY, response.getUnreadMessages());
			menuFragemnt.setArguments(args);

			getFragmentManager().beginTransaction().replace(R.id.menu_frame, menuFragemnt).commit();
		} else if (response.getUnreadMessages() != null) {
			updateUnreadMessages(response.getUnreadMessages());
		}

		// A message text from the server is shown as a toast.
		if (response.getMessage() != null) {
			Toast.makeText(this, response.getMessage(), Toast.LENGTH_SHORT).show();
		}

		refreshing = false;
		notifyListFragmentAboutDataChange();
		notifyListFragmentAboutProgress();
	}

	/**
	 * Called when a listener reattached after recreation finds no running request, so any refresh
	 * in progress is ended.
	 */
	@Override
	public void onRequestNotFound() {
		refreshing = false;
		notifyListFragmentAboutDataChange();
		notifyListFragmentAboutProgress();
	}

	public static void putToSelectedMessagesMap(Uri uri, ArrayList<SelectedMessage> list) {
		selectedMessagesMap.put(uri, list);
	}

	/**
	 * Never returns null: with no entry for the Uri, a new empty list is returned and is not
	 * stored.
	 */
	public static ArrayList<SelectedMessage> getSelectedMessages(Uri uri) {
		ArrayList<SelectedMessage> result = selectedMessagesMap.get(uri);
		return result == null ? new ArrayList<SelectedMessage>() : result;
	}

	public String getCookie() {
		return cookie;
	}
	

	public PretinacDatasource getDatasource() {
		return datasource;
	}

	public SpiceManager getSpiceManager() {
		return spiceManager;
	}

	public MessageListFolder getCurrentFolder() {
		return currentFolder;
	}
	
	/**
	 * Unlike onNewIntent, this changes only the field and does not replace the content or the
	 * subtitle.
	 */
	public void setCurrentFolderToInbox(){
		currentFolder = new MessageListFolder(getString(R.string.inbox), Folder.INBOX, 0, R.drawable.selector_inbox_icon);
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}

	public Personalization getPersonalization() {
		return personalization;
	}

	private void notifyListFragmentAboutDataChange() {
		Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);

		if (fragment instanceof MessageListFragment) {
			((MessageListFragment) fragment).onDataChanged();
		}
	}

	/**
	 * Shows the list when not refreshing and hides it while refreshing.
	 */
	private void notifyListFragmentAboutProgress() {
		Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);

		if (fragment instanceof MessageListFragment) {
			((MessageListFragment) fragment).setListShown(!refreshing);
		}
	}

	/**
	 * Observers registered on the current folder's Uri are told its data changed.
	 */
	public void notifyChangeInCurentFolder() {
		getContentResolver().notifyChange(currentFolder.getUri(), null);
	}

}
