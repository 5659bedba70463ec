/*
 * Shows the message list of the activity's current folder, loaded through a loader whose id comes
 * from the folder URI, and lets the user search, pull to sync and act on a multi-selection.
 * Selection lives in one list shared by reference with OnMessageSelectedListener, which adds and
 * removes entries and drives the contextual action mode. That list is saved per folder URI in the
 * activity on pause and restored on activity creation. Search text goes into the shared datasource
 * as a filter and restarts the loader, and action items become status or state updates on the
 * activity.
 */
package hr.obderia.u03.kp.message;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;
import android.widget.TextView;

import hr.obderia.u03.kp.PretinacActivity;
import hr.obderia.u03.kp.R;
import hr.obderia.u03.kp.loader.FetchMessageLoader;
import hr.obderia.u03.kp.model.MessageListFolder;
import hr.obderia.u03.kp.model.MessageState;
import hr.obderia.u03.kp.model.SelectedMessage;
import hr.obderia.u03.kp.model.enumeration.Folder;
import hr.obderia.u03.kp.provider.PretinacDatasource;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class MessageListFragment extends ListFragment
	implements LoaderManager.LoaderCallbacks<Cursor>, OnRefreshListener {
	
	private MessageCursorAdapter adapter;
	private PretinacActivity activity;
	private PretinacDatasource datasource;
	private MessageListFolder folder;	
	/**
	 * Shared with OnMessageSelectedListener through the getter and setter. It is replaced by the
	 * saved list in onActivityCreated and by a fresh empty list when the action mode is destroyed.
	 */
	private ArrayList<SelectedMessage> selectedMessages = new ArrayList<SelectedMessage>();
	private PullToRefreshLayout pullToRefreshLayout;
	/**
	 * Set by the listener from the first message checked into an empty selection.
	 * inflateActionMenu uses it to choose between the read and unread items.
	 */
	private boolean firstMessageRead;
	/**
	 * Same rule as firstMessageRead, choosing between the highlight and unhighlight items.
	 */
	private boolean firstMessageHighlighted;	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewGroup viewGroup = (ViewGroup) view;
		// Pulling the list, or the empty text, down starts a sync through onRefreshStarted.
		pullToRefreshLayout = new PullToRefreshLayout(viewGroup.getContext());
		ActionBarPullToRefresh.from(getActivity())
				.insertLayoutInto(viewGroup)
				.theseChildrenArePullable(getListView(), getListView().getEmptyView())
				.listener(this)
				.setup(pullToRefreshLayout);
		setEmptyText(getResources().getString(R.string.empty_view_text));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		activity = (PretinacActivity) getActivity();	
		folder = activity.getCurrentFolder();	
		datasource = activity.getDatasource();
				
		activity.enableDrawer();
		
		// Must run before the OnMessageSelectedListener is built below, because its constructor
		// calls init, which starts the action mode at once if this restored list is not empty.
		selectedMessages = PretinacActivity.getSelectedMessages(folder.getUri());
		
		// The adapter gets a reference to this fragment; onDestroy clears it again.
		adapter = new MessageCursorAdapter(this);
		setListAdapter(adapter);		
		getListView().setOnItemSelectedListener(new OnMessageSelectedListener(
				this, getListView()));
		getListView().setOnItemClickListener(new OnMessageClickListener(activity));
		// The id comes from getLoaderId, so restartLoader later targets this same loader.
		initLoader();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Saved before the action mode is finished, because onDestroyActionMode sets the
		// fragment's field to a new empty list. Stored in this order, the map gets the list object
		// that still holds the selection.
		PretinacActivity.putToSelectedMessagesMap(folder.getUri(), selectedMessages);
		
		OnMessageSelectedListener selectedListener = (OnMessageSelectedListener) getListView()
				.getOnItemSelectedListener();
		if (selectedListener.getActionMode() != null) {
			selectedListener.getActionMode().finish();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the adapter's back-reference to this fragment and its cursor.
		if (getListAdapter() != null) {
			((MessageCursorAdapter) getListAdapter()).setFragment(null);
			((MessageCursorAdapter) getListAdapter()).swapCursor(null);
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.message_list_menu, menu);

		final MenuItem item = menu.findItem(R.id.search_menu);
		final SearchView searchView = (SearchView) menu.findItem(R.id.search_menu)
				.getActionView();
		searchView.setQueryHint(getResources().getString(R.string.search_query_hint));

		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Collapses the search field only when it loses focus with no query typed, so a
				// typed filter stays visible.
				if (!hasFocus && TextUtils.isEmpty(searchView.getQuery())) {
					item.collapseActionView();					
				}
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{			
			// Last text passed on. Identical repeated callbacks are ignored, so the loader is not
			// restarted for them, and an initial empty query is skipped.
			private String oldText = "";
			@Override
			public boolean onQueryTextSubmit(String query) {
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);				
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {				
				if (!newText.equals(oldText)) {
					oldText = newText;
					onSearchTextChange(newText);					
				}
				
				// Returning false leaves the SearchView's own handling of the change in place.
				return false;
			}
		});
		
		// These ids are looked up by name at runtime; getIdentifier returns 0 if no such resource
		// exists.
		int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
		View searchPlate = searchView.findViewById(searchPlateId);
		// With PorterDuff CLEAR the filter color has no effect: the drawn background pixels are
		// cleared.
		searchPlate.getBackground().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.CLEAR);
		
		int searchButtonId = searchView.getContext().getResources().getIdentifier("android:id/search_button", null, null);
		View searchButton = searchView.findViewById(searchButtonId);		
		searchButton.setVisibility(View.GONE);
				
		int searchSrcTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		TextView searchText = searchView.findViewById(searchSrcTextId);
		searchText.setHintTextColor(getResources().getColor(R.color.gray_light));

		item.setActionView(searchView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Called from OnMessageSelectedListener.onCreateActionMode. Visibility is set once per action
	 * mode, from the first selected message. Example: if the first message is unread and
	 * unhighlighted in INBOX, the inbox, unread and unhighlight items are hidden.
	 */
	public void inflateActionMenu(Menu menu) {
		activity.getMenuInflater().inflate(
				R.menu.message_list_menu_action, menu);
		MenuItem menuItem = menu.findItem(R.id.action_menu_inbox);
		menuItem.setVisible(this.folder.getFolder() != Folder.INBOX);
		
		menuItem = menu.findItem(R.id.action_menu_archive);
		menuItem.setVisible(this.folder.getFolder() != Folder.ARCHIVE);
		
		menuItem = menu.findItem(R.id.action_menu_mark_read);
		menuItem.setVisible(!firstMessageRead);
		menuItem = menu.findItem(R.id.action_menu_mark_unread);
		menuItem.setVisible(firstMessageRead);
		
		menuItem = menu.findItem(R.id.action_menu_mark_highlight);
		menuItem.setVisible(!firstMessageHighlighted);
		menuItem = menu.findItem(R.id.action_menu_mark_unhighlight);
		menuItem.setVisible(firstMessageHighlighted);
		
		// Move is shown only when a personalization exists with a non-empty map list.
		if (activity.getPersonalization() == null || activity.getPersonalization().getPersonalizedMapList() == null) {
			menuItem = menu.findItem(R.id.action_menu_move);
			menuItem.setVisible(false);
		} else {
			menuItem = menu.findItem(R.id.action_menu_move);			
			menuItem.setVisible(activity.getPersonalization().getPersonalizedMapList().size() > 0 ? true : false);
		}
	}

	/**
	 * Every item applies to the whole current selection. For move the listener leaves the action
	 * mode open while the dialog is shown.
	 */
	public void onActionItemClicked(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_menu_inbox:
			activity.updateMessagesStatus(new MessageListFolder(Folder.INBOX), selectedMessages);
			break;
		case R.id.action_menu_delete:
			activity.updateMessagesStatus(new MessageListFolder(Folder.TRASH), selectedMessages);
			break;
		case R.id.action_menu_archive:
			activity.updateMessagesStatus(new MessageListFolder(Folder.ARCHIVE), selectedMessages);
			break;
		case R.id.action_menu_mark_read:
			activity.updateMessagesState(MessageState.READ, selectedMessages);
			break;
		case R.id.action_menu_mark_unread:
			activity.updateMessagesState(MessageState.UNREAD, selectedMessages);
			break;
		case R.id.action_menu_mark_highlight:
			activity.updateMessagesState(MessageState.HIGHLIGHTED, selectedMessages);
			break;
		case R.id.action_menu_mark_unhighlight:
			activity.updateMessagesState(MessageState.UNHIGHLIGHTED, selectedMessages);
			break;
		case R.id.action_menu_move:			
			MessageMoveDialog dialogFragment = MessageMoveDialog.newInstance(selectedMessages);
			dialogFragment.show(getFragmentManager(), "MessageMoveDialog");
			break;
		}
	}

	/**
	 * The same folder URI always gives the same id, so init and restart address one loader per
	 * folder.
	 */
	public int getLoaderId() {
		return folder.getUri().hashCode();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new FetchMessageLoader(getActivity().getApplicationContext(),
				datasource, folder.getUri());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		try {
			// A null cursor, or a fragment whose adapter is already gone, leaves the current
			// cursor in place.
			if (data != null && getListAdapter() != null) {
				((MessageCursorAdapter) getListAdapter()).swapCursor(data);
			}
		}
		catch (IllegalStateException e) {
			// After logging, the loader is initialised again under the same id.
			Log.e("MessageListFragment", "Exception onLoadFinish", e);
			initLoader();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {		
		((MessageCursorAdapter) getListAdapter()).changeCursor(null);
	}

	void onSearchTextChange(String filter) {		
		// The filter is stored before the restart so the new query reads it. When detached, the
		// filter is still stored but no restart happens.
		datasource.setFilter(filter);
        if (getActivity() != null)
            restartLoader();
	}

	@Override
	public void onRefreshStarted(View view) {
		// Started by a pull on the list or on its empty view.
		activity.syncMessagesWithServer();
	}
	
	public ArrayList<SelectedMessage> getSelectedMessages() {
		return selectedMessages;
	}

	public void setSelectedMessages(ArrayList<SelectedMessage> selectedMessages) {
		this.selectedMessages = selectedMessages;
	}

	public void setFirstMessageRead(boolean firstMessageRead) {
		this.firstMessageRead = firstMessageRead;
	}

	public void setFirstMessageHighlighted(boolean firstMessageHighlighted) {
		this.firstMessageHighlighted = firstMessageHighlighted;
	}
	
	public PullToRefreshLayout getPullToRefreshLayout() {
		return pullToRefreshLayout;
	}

	private void initLoader() {
		getLoaderManager().initLoader(getLoaderId(), null, this);
	}

	private void restartLoader() {
		getLoaderManager().restartLoader(getLoaderId(), null, MessageListFragment.this);
	}

        /**
         * Restarts the loader so the list is queried again with the current filter.
         */
        public void onDataChanged() {
            restartLoader();
        }
}
