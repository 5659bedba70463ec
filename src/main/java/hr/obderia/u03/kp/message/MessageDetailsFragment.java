package hr.obderia.u03.kp.message;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;

import hr.obderia.u03.kp.PretinacActivity;
import hr.obderia.u03.kp.R;
import hr.obderia.u03.kp.attachment.AttachmentArrayAdapter;
import hr.obderia.u03.kp.attachment.AttachmentDialogFragment;
import hr.obderia.u03.kp.model.Attachment;
import hr.obderia.u03.kp.model.Message;
import hr.obderia.u03.kp.model.MessageListFolder;
import hr.obderia.u03.kp.model.MessageState;
import hr.obderia.u03.kp.model.SelectedMessage;
import hr.obderia.u03.kp.model.enumeration.Folder;
import hr.obderia.u03.kp.model.helper.MessageResponse;
import hr.obderia.u03.kp.request.MessageDetailsRequets;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows one message, loaded by the uuid in its arguments. The navigation drawer is disabled while
 * it is shown.
 */
public class MessageDetailsFragment extends Fragment {

    public static final String MESSAGE_SECURITY_LEVEL = "message_security_level";
    public static final String MESSAGE_UUID = "message_uuid_key";
	public static final String DOWNLOAD_COMPLETE_ACTION = "hr.obderia.u03.kp.download.complete";

	private SelectedMessage selectedMessage;

	private PretinacActivity activity;

	@Override
	public void onStart() {
		super.onStart();
		// Attachment download completions refresh the attachment rows through this receiver. It is
		// registered on every start because onStop removes it.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(attachmentDownloadCompleteReceiver,
				new IntentFilter(DOWNLOAD_COMPLETE_ACTION));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.message_details_fragment, null);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (PretinacActivity) getActivity();
		activity.disableDrawer();
		
		ProgressBar pb = getView().findViewById(R.id.progressBar);
		if (pb != null) {
			pb.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.MULTIPLY);
		}
		
		// The MESSAGE_UUID argument is required. It is also passed as the request's cache key.
		String messageUUID = getArguments().getString(MESSAGE_UUID);

		MessageDetailsRequets request = new MessageDetailsRequets(activity, messageUUID);
		activity.getSpiceManager().execute(request, messageUUID, -1L, new MessageDetailsRequetsListener());
	}
	
	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(attachmentDownloadCompleteReceiver);
	}

	private class MessageDetailsRequetsListener implements PendingRequestListener<MessageResponse> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// On failure the error is reported and the screen leaves the details view.
			activity.onRequestFailure(spiceException);
			activity.switchContent();
		}

		@Override
		public void onRequestNotFound() {
		}

		@Override
		public void onRequestSuccess(MessageResponse messageResponse) {
			// With a null response the progress layout stays visible and no options menu is
			// enabled.
			if (messageResponse == null) {
				return;
			}
			populateMessage(messageResponse.getMessage());
			if (messageResponse.getUnreadMessages() != null) {
				activity.updateUnreadMessages(messageResponse.getUnreadMessages());
			}
			// The menu is enabled only after a successful load, so onOptionsItemSelected always
			// finds selectedMessage set.
			setHasOptionsMenu(true);
		}
	}

	private void populateMessage(Message message) {
		// The request can complete after the view is gone, in which case nothing is populated.
		if (message == null || getView() == null) {
			return;
		}
		// Snapshot used by the star checkbox and all menu actions.
		selectedMessage = new SelectedMessage(message.getMessageUuid(), message.getStatus(), message.getState(),
                message.isHighlighted(), message.getMapId(), message.getSecurityLevel());

		((TextView) getView().findViewById(R.id.message_details_subject)).setText(message.getSubject());
		((TextView) getView().findViewById(R.id.message_details_sender)).setText(message.getSender().getName());


		WebView wv = getView().findViewById(R.id.message_details_content_web);
		wv.setBackgroundColor(getResources().getColor(R.color.gray));
		wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
	    wv.loadData(message.getContent(), "text/html; charset=UTF-8", "UTF-8");
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The view may already be destroyed when the page finishes loading.
				if (getView() != null && getView().findViewById(R.id.progressBarLayout) != null) {
					getView().findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links that java.net.URL accepts open in an external activity. Anything it
				// rejects falls back to the WebView's default handling.
				try {
					new URL(url);
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					return true;
				} catch (MalformedURLException e) {
					return super.shouldOverrideUrlLoading(view, url);
				}
			}
		});
		((TextView) getView().findViewById(R.id.message_details_date)).setText(message.getReceiveTimeAsString());
		CheckBox checkBox = getView().findViewById(R.id.message_details_star_checkbox);
		// Checked before the listener is attached, so the initial state does not send a highlight
		// update.
		checkBox.setChecked(message.isHighlighted());
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				activity.updateMessagesState(isChecked ? MessageState.HIGHLIGHTED : MessageState.UNHIGHLIGHTED,
						Arrays.asList(selectedMessage));
			}
		});
		if (message.isAttachmentFlag()) {
			populateAttachmentList(message.getAttachmentList());
		} else {
			getView().findViewById(R.id.message_details_attachment_layout).setVisibility(View.GONE);
		}
	}

	private void populateAttachmentList(final List<Attachment> attachmentList) {
		((TextView) getView().findViewById(R.id.message_details_attachment_text)).setText("Privitci ("
				+ attachmentList.size() + ")");

		final ListView listView = getView().findViewById(R.id.message_details_attachment_list);
		listView.setAdapter(new AttachmentArrayAdapter(activity, attachmentList));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AttachmentDialogFragment.newInstance(attachmentList.get(position)).show(getFragmentManager(), "dialog");
			}
		});
		// Stops the scrolling parent from stealing touches so the attachment list can scroll
		// itself. Returning false lets the list still handle the event.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		// more than two attachments: show two and a half rows, otherwise fit all rows
		if (attachmentList.size() > 2) {
			// Each row counts with two dividers. For example, a 40 px row and 1 px divider give
			// (40 + 2) * 2.5 = 105 px.
			android.view.ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
			layoutParams.height = (int) ((getResources().getDimensionPixelSize(R.dimen.attachment_row_height) + 2 * getResources().getDimensionPixelSize(
					R.dimen.attachment_list_view_divider_height)) * 2.5);
			listView.requestLayout();
		} else {
			// For two rows this gives 2 * 42 = 84 px; an empty list gets height 0.
			listView.getLayoutParams().height = attachmentList.size()
					* (getResources().getDimensionPixelSize(R.dimen.attachment_row_height) + 2 * getResources()
							.getDimensionPixelSize(R.dimen.attachment_list_view_divider_height));
			listView.requestLayout();
		}

		getView().findViewById(R.id.message_details_attachment_details).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listView.getVisibility() == View.VISIBLE) {
					listView.setVisibility(View.GONE);
					// Arrow rotation is 0 when collapsed and 270 when expanded.
					getView().findViewById(R.id.message_details_attachment_arrow).setRotation(0);
				} else {
					listView.setVisibility(View.VISIBLE);
					getView().findViewById(R.id.message_details_attachment_arrow).setRotation(270);
				}
			}
		});
	}

	private final BroadcastReceiver attachmentDownloadCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ListView lw = getView().findViewById(R.id.message_details_attachment_list);
			((AttachmentArrayAdapter) lw.getAdapter()).notifyDataSetChanged();
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes the items already in the menu so only the message actions remain.
		menu.clear();
		inflater.inflate(R.menu.message_list_menu_action, menu);

		// Moving into the folder the message is already in is not offered.
		menu.findItem(R.id.action_menu_inbox).setVisible(activity.getCurrentFolder().getFolder() != Folder.INBOX);
		menu.findItem(R.id.action_menu_archive).setVisible(activity.getCurrentFolder().getFolder() != Folder.ARCHIVE);
		menu.findItem(R.id.action_menu_mark_unread).setVisible(true);
		// Move is shown only when at least one personalized map exists.
		if ((activity.getPersonalization() != null) && (activity.getPersonalization().getPersonalizedMapList() != null)) {
			menu.findItem(R.id.action_menu_move).setVisible(activity.getPersonalization().getPersonalizedMapList().size() > 0);
		} else {
			menu.findItem(R.id.action_menu_move).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// All actions operate on a one-element list holding the loaded message.
		ArrayList<SelectedMessage> list = new ArrayList<>(1);
		list.add(selectedMessage);

		switch (item.getItemId()) {
		case R.id.action_menu_inbox:
			activity.updateMessagesStatus(new MessageListFolder(Folder.INBOX), list);
            // Also drops the message from the current folder's shared selection, since it no
            // longer belongs to that folder.
            PretinacActivity.getSelectedMessages(activity.getCurrentFolder().getUri()).remove(selectedMessage);
			break;
		case R.id.action_menu_archive:
			activity.updateMessagesStatus(new MessageListFolder(Folder.ARCHIVE), list);
            PretinacActivity.getSelectedMessages(activity.getCurrentFolder().getUri()).remove(selectedMessage);
			break;
		case R.id.action_menu_delete:
			activity.updateMessagesStatus(new MessageListFolder(Folder.TRASH), list);
            PretinacActivity.getSelectedMessages(activity.getCurrentFolder().getUri()).remove(selectedMessage);
			break;
		case R.id.action_menu_move:
			MessageMoveDialog.newInstance(list).show(getFragmentManager(), "MessageMoveDialog");
			break;
		case R.id.action_menu_mark_unread:
			activity.updateMessagesState(MessageState.UNREAD, Arrays.asList(selectedMessage));
			break;
		default:
			break;
		}
		// Every item except move, unhandled ones included, leaves the details view. Move leaves
		// that to its dialog.
		if (R.id.action_menu_move != item.getItemId()) {
			activity.switchContent();
		}
		return true;
	}
}
