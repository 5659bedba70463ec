package hr.obderia.u03.kp.menu;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hr.obderia.u03.kp.PretinacActivity;
import hr.obderia.u03.kp.PretinacApplication;
import hr.obderia.u03.kp.R;
import hr.obderia.u03.kp.model.MessageListFolder;
import hr.obderia.u03.kp.model.PersonalizedMap;
import hr.obderia.u03.kp.model.enumeration.Folder;
import hr.obderia.u03.kp.model.helper.UnreadMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * Side menu that lists the four fixed folders and then the personalized maps. Each row is tagged
 * with its folder URI, and the unread counts and selection find rows by that tag.
 */
public class MenuFragment extends Fragment {

	private PretinacActivity activity;
	private List<MessageListFolder> folders;
	private UnreadMessages unreadMessages;
	private LinearLayout parent;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.menu_fragment, null);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (PretinacActivity) getActivity();

		parent = getView().findViewById(R.id.menu_container);

		// Saved state takes precedence over the arguments, so counts updated after creation
		// survive a recreation instead of reverting to the initial arguments.
		if (savedInstanceState!=null) {
			unreadMessages = (UnreadMessages) savedInstanceState.getSerializable("kpUnreadMessages");
		} else if (getArguments()!=null) {
			unreadMessages = (UnreadMessages) getArguments().getSerializable("kpUnreadMessages");
		}

		// Without a bundle value there is still a non-null UnreadMessages, so getUnreadCount can
		// dereference it unconditionally.
		if (unreadMessages==null) {
			unreadMessages = new UnreadMessages();
		}

		if ((getActivity() != null) && (getActivity().getApplication() != null)) {
			@SuppressWarnings("deprecation")
			String imeUsera = ((PretinacApplication) getActivity().getApplication()).getActiveAccount().name;
			((TextView) getView().findViewById(R.id.usertextView)).setText(imeUsera);

			SharedPreferences settings = activity.getSharedPreferences("securityLevelPreferences", Context.MODE_PRIVATE);
			Integer securityLevel = Integer.parseInt(settings.getString("securityLevel", null));

			TextView tv = getView().findViewById(R.id.securityLevelView);
			tv.setText(Html.fromHtml(this.getSecurityLevelText(securityLevel)));
		}
		initMaps(activity.getPersonalization().getPersonalizedMapList());

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (MessageListFolder folder: folders) {
			View view = inflater.inflate(R.layout.menu_row, null);

			// findViewWithTag returns the first match, so two folders with the same URI would make
			// only the first row receive count updates and selection.
			view.setTag(folder.getUri());

			TextView menuItem = view.findViewById(R.id.main_menu_text);
			menuItem.setText(folder.getName());

			ImageView menuItemIcon = view.findViewById(R.id.main_menu_item_icon);
			// Personalized maps are built with icon -1, so their rows hide the icon entirely.
			if (folder.getIconResource()>0) {
				menuItemIcon.setImageResource(folder.getIconResource());
			} else {
				menuItemIcon.setVisibility(View.GONE);
			}

			TextView unreadMessagesTextView = view.findViewById(R.id.main_menu_unread_count);
			updateTextView(unreadMessagesTextView, getUnreadCount(folder));

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!v.isSelected()) {
						selectThisRow(v);
					}
					activity.switchContent(folder);
				}
			});
			// The highlighted row is framed by two divider lines. These are children of parent
			// too, so selectThisRow also sets their selected state to false.
			if (folder.isHighlighted()) {
				parent.addView(getLine());
				parent.addView(view);
				parent.addView(getLine());
			} else {
				parent.addView(view);
			}

		}
		// If the current folder has no row, the lookup yields null and every row ends up
		// deselected.
		selectRow(activity.getCurrentFolder());

	}


	/**
	 * Requires onActivityCreated to have run, because folders and the tagged rows must already
	 * exist.
	 */
	public void updateUnreadMessages(UnreadMessages unreadMessages) {
		this.unreadMessages = unreadMessages;
		for (MessageListFolder folder: folders) {
			TextView unreadMessagesTextView = getView().findViewWithTag(folder.getUri()).findViewById(R.id.main_menu_unread_count);
			updateTextView(unreadMessagesTextView, getUnreadCount(folder));
		}
	}

	/**
	 * Fixed folders are matched by enum first, and highlighted is checked before the map lookup. A
	 * map absent from the count map shows 0.
	 */
	private int getUnreadCount(MessageListFolder folder) {
		int unreadCount = 0;
		if (folder.getFolder() == Folder.INBOX) {
			unreadCount = unreadMessages.getInbox();
		} else if (folder.getFolder() == Folder.ARCHIVE) {
			unreadCount = unreadMessages.getArchived();
		} else if (folder.getFolder() == Folder.TRASH) {
			unreadCount = unreadMessages.getTrash();
		} else {
			if (folder.isHighlighted()) {
				unreadCount = unreadMessages.getHighlighted();
			} else {
				Integer count = unreadMessages.getMap().get(folder.getMapId());
				unreadCount = (count == null ? 0 : count);
			}
		}
		return unreadCount;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("kpUnreadMessages", unreadMessages);
	}

	private void selectRow(MessageListFolder folder) {
		View row = parent.findViewWithTag(folder.getUri());
		selectThisRow(row);
	}

	/**
	 * Insertion order is the menu order: inbox, archive, trash, highlighted, then maps in list
	 * order. A null list gives only the four fixed folders.
	 */
	private void initMaps(List<PersonalizedMap> personalizedMapList) {
		folders = new ArrayList<>();

		folders.add(new MessageListFolder(getString(R.string.inbox), Folder.INBOX, 0, R.drawable.selector_inbox_icon));
		folders.add(new MessageListFolder(getString(R.string.archive), Folder.ARCHIVE, 0, R.drawable.selector_archive_icon));
		folders.add(new MessageListFolder(getString(R.string.trash), Folder.TRASH, 0, R.drawable.selector_trash_icon));
		folders.add(new MessageListFolder(getString(R.string.highlighted), true, R.drawable.selector_highlighted_icon));
		if (personalizedMapList != null) {
			for (PersonalizedMap map : personalizedMapList) {
				folders.add(new MessageListFolder(map.getName(), Folder.MAP, map.getId(), -1));
			}
		}
	}

	private void selectThisRow(View view) {
		for (int z = 0; z < parent.getChildCount(); z++) {
			View v = parent.getChildAt(z);
			v.setSelected(v.equals(view));
		}
	}

	/**
	 * Counts of zero or below hide the badge with INVISIBLE rather than GONE, so the row keeps its
	 * space and does not shift.
	 */
	private void updateTextView(TextView textView, int count) {
		if (count > 0) {
			textView.setText(Integer.toString(count));
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.INVISIBLE);
		}
	}

	@SuppressWarnings("deprecation")
	private View getLine() {
		ImageView linija = new ImageView(getActivity());
		// Full-width divider, 6 px high.
		linija.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, 6));
		linija.setPadding(10, 0, 10, 0);
		linija.setImageResource(R.drawable.divider_gray);
		linija.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		return linija;
	}


	/**
	 * Returns HTML for Html.fromHtml, so the <b> part renders bold. Levels 2, 3 and 4 have their
	 * own text; any other value shows the level 2 text.
	 */
	private String getSecurityLevelText (int level) {
		String securityLevelText;

		if (level == 2){
			securityLevelText = "Prijavljeni ste vjerodajnicom sigurnosne razine: <b>2 – niska razina</b>";
		}
		else if (level == 3) {
			securityLevelText = "Prijavljeni ste vjerodajnicom sigurnosne razine: <b>3 – srednja razina</b>";
		}
		else if (level == 4){
			securityLevelText = "Prijavljeni ste vjerodajnicom sigurnosne razine: <b>4 – visoka razina</b>";
		}
		else {
			securityLevelText = "Prijavljeni ste vjerodajnicom sigurnosne razine: <b>2 – niska razina</b>";
		}

		return securityLevelText;
	}

}
