/*
 * Lets the user reorder, add, edit and remove personalized maps on a working copy of the
 * activity's list, then sync that copy or leave. onViewCreated copies the activity's maps, or
 * restores the copy saved in onSaveInstanceState, and binds it to a DragNDropList. The drop
 * listener reorders that same list in place and calls updateList. Tapping a row opens an action
 * mode whose edit and remove items open dialogs that are given the list and the checked position.
 * The home item opens PersonalizationDialogSave and the save item syncs at once. The add item
 * stays visible only while the list holds fewer than 10 maps.
 */
package hr.obderia.u03.kp.personalization;

import android.app.DialogFragment;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import hr.obderia.u03.kp.PretinacActivity;
import hr.obderia.u03.kp.R;
import hr.obderia.u03.kp.fragment.SettingsFragment;
import hr.obderia.u03.kp.model.PersonalizedMap;
import hr.obderia.u03.kp.request.MapsSyncRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment with list of personalized maps, allowing add, edit and remove map
 * actions.
 * 
 */
public class PersonalizationFragment extends ListFragment implements
		ActionMode.Callback {

	/**
	 * Matches a whole name made of one or more allowed characters: ASCII letters, digits, space,
	 * dot, hyphen, underscore and the accented letters given as Unicode escapes.
	 */
	public static final String MAP_REGEX = "[a-zA-Z0-9 \\.\\-_\u017e\u017d\u010d\u010c\u0107\u0106\u0161\u0160\u0111\u0110]+";
	/**
	 * Negated form of the same character set, matching one disallowed character, so both sets must
	 * be changed together.
	 */
	public static final String MAP_ILLEGAL_REGEX = "[^a-zA-Z0-9 \\.\\-_\u017e\u017d\u010d\u010c\u0107\u0106\u0161\u0160\u0111\u0110]";
	/**
	 * Bundle key for the map list, used both for saved instance state and for the save dialog's
	 * arguments.
	 */
	public static final String MAP_KEY = "kp_personalization_map_key";
	public static final String INDEX_KEY = "kp_personalization_index_key";
	private PretinacActivity activity;
	private Menu menu;
	private ActionMode actionMode;
	/**
	 * The one list instance shared by the adapter and the drop listener and handed to the dialogs,
	 * so changes made through any of them show up after notifyDataSetChanged.
	 */
	private ArrayList<PersonalizedMap> mapList;
	private DragNDropList dragNDropList;
	private DragNDropList.DropListener mDropListener = new DragNDropList.DropListener() {
		@Override
		public void drop(int from, int to) {
			int delta = 1;
			
			if (from < to) {
				delta = -1;
			}
			
			// shift the elements between the two positions by one towards "from"
			PersonalizedMap current = mapList.get(from);
			// Example with A,B,C,D: moving from 1 to 3 gives delta -1, copies C into 1 and D into
			// 2, then puts B at 3, giving A,C,D,B. Moving from 3 to 1 gives delta 1 and yields
			// A,D,B,C. When from equals to, the loop does nothing.
			for (int i = from; i != to;) {
				mapList.set(i, mapList.get(i - delta));
				
				i -= delta;
			}
			mapList.set(to, current);
			
			// Keeps the selection on the moved row; in single-choice mode, checking the new
			// position clears the old one.
			if (dragNDropList.isItemChecked(from)) {
				dragNDropList.setItemChecked(to, true);
			}
			
			updateList();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_personalization, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		activity = (PretinacActivity) getActivity();
		activity.disableDrawer();
		
		activity.findViewById(R.id.menu_frame).setVisibility(View.GONE);

		// A fresh copy keeps edits out of the activity's own list until they are synced. After
		// recreation, the edited list saved under MAP_KEY is used instead, so unsaved edits
		// survive.
		if (savedInstanceState == null) {
			mapList = cloneList(activity.getPersonalization()
					.getPersonalizedMapList());
		} else {
			mapList = (ArrayList<PersonalizedMap>) savedInstanceState
					.getSerializable(MAP_KEY);
		}

		// The layout's list view must be a DragNDropList for this cast to succeed.
		dragNDropList = (DragNDropList) getListView();
		PersonalizedMapArrayAdapter adapter = new PersonalizedMapArrayAdapter(
				getActivity(), mapList);

		// Single choice keeps at most one row checked, and getCheckedItemPosition hands that row
		// to the edit and remove dialogs.
		dragNDropList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		dragNDropList.setAdapter(adapter);
		dragNDropList.setDropListener(mDropListener);

		setHasOptionsMenu(true);
		registerForContextMenu(dragNDropList);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Brings the action mode back when a row is still checked, for example after the fragment
		// is recreated. A mode that is still open is kept, because starting another would end it
		// and uncheck the row.
		if (actionMode == null && dragNDropList.getCheckedItemCount() > 0) {
			actionMode = activity.startActionMode(PersonalizationFragment.this);
		}
	}
	
	@Override
	public void onListItemClick(ListView list, View v, int position, long id) {
		// Only the first tap starts the mode; later taps while it is open just move the checked
		// row.
		if (actionMode == null) {
			actionMode = activity.startActionMode(PersonalizationFragment.this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable(MAP_KEY, mapList);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		this.menu = menu;

		inflater.inflate(R.menu.personalization_menu, menu);
		MenuItem item = menu.findItem(R.id.personalization_menu_add);
		// Adding is offered only below 10 maps, so the item is hidden once the tenth map exists.
		item.setVisible(mapList.size() < 10);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			PersonalizationDialogSave.newInstance(mapList).show(
					activity.getFragmentManager(),
					"PersonalizationDialogSave");
			break;
		case R.id.personalization_menu_add:
			DialogFragment addDialog = PersonalizationDialogAdd
					.newInstance(mapList);
			addDialog.show(activity.getFragmentManager(), "AddMapDialog");
			break;
		case R.id.personalization_menu_save:
			activity.setRefreshing(true);
			MapsSyncRequest request = new MapsSyncRequest(activity, mapList);
			activity.getSpiceManager().execute(request, activity);
			
			activity.setCurrentFolderToInbox();
			activity.switchContent(new SettingsFragment());
			break;
		}

		// Returns true for every item, handled or not.
		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(R.menu.personalization_action_menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

		// The action menu never changes after creation, so nothing needs redrawing.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.personalization_menu_edit:
			DialogFragment editDialog = PersonalizationDialogEdit
					.newInstance(mapList, dragNDropList.getCheckedItemPosition());
			editDialog.show(activity.getFragmentManager(), "EditMapDialog");
			break;
		case R.id.personalization_menu_remove:
			DialogFragment deleteDialog = PersonalizationDialogDelete
					.newInstance(mapList, dragNDropList.getCheckedItemPosition());
			deleteDialog.show(activity.getFragmentManager(), "DeleteMapDialog");
			// Finishing the mode runs onDestroyActionMode, which clears actionMode and unchecks
			// the row.
			actionMode.finish();
			
			MenuItem menuItem = menu.findItem(R.id.personalization_menu_add);
			menuItem.setVisible(mapList.size() < 10);

			break;
		}

		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Clearing the field lets the next tap start a new mode, and unchecking the row stops
		// onResume from reopening it.
		actionMode = null;
		dragNDropList.setItemChecked(dragNDropList.getCheckedItemPosition(),false);
	}

	/**
	 * Updates the list and options menu.
	 */
	public void updateList() {
		BaseAdapter adapter = (BaseAdapter) dragNDropList.getAdapter();
		adapter.notifyDataSetChanged();

		// Uses the menu captured in onCreateOptionsMenu, so that method must have run first.
		MenuItem item = menu.findItem(R.id.personalization_menu_add);
		item.setVisible(mapList.size() < 10);
	}

	/**
	 * Creates clone list with cloned elements of passed list.
	 * 
	 * @param list
	 *            list for cloning
	 * @return cloned list
	 */
	private ArrayList<PersonalizedMap> cloneList(List<PersonalizedMap> list) {
		// Builds a new PersonalizedMap from each element's id, personalization id, name and
		// ordinal number, so editing the copies leaves the source objects unchanged.
		ArrayList<PersonalizedMap> clonedList = new ArrayList<PersonalizedMap>();

		for (PersonalizedMap element : list) {
			PersonalizedMap clonedElement = new PersonalizedMap(
					element.getId(), element.getPersonalizationId(),
					element.getName(), element.getOrdinalNumber());
			clonedList.add(clonedElement);
		}

		return clonedList;
	}
	
	/**
	 * Returns the live working list, not a copy.
	 */
	public ArrayList<PersonalizedMap> getMapList() {
		return mapList;
	}
}
