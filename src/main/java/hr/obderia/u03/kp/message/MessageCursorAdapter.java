package hr.obderia.u03.kp.message;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import hr.obderia.u03.kp.R;
import hr.obderia.u03.kp.model.SelectedMessage;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Binds message cursor rows to message_row views. Rows are recycled, so every visual state
 * (typeface, attachment icon, checkbox) is set explicitly on each bind.
 */
public class MessageCursorAdapter extends CursorAdapter implements Serializable {

    private static final long serialVersionUID = 6278128379105195291L;
    private final LayoutInflater inflater;
	private MessageListFragment fragment;
    private ListView listView = null;

    public MessageCursorAdapter(MessageListFragment fragment) {
        this(fragment, null);
    }

	public MessageCursorAdapter(MessageListFragment fragment, Cursor c) {
		super(fragment.getActivity(), c, false);
		this.inflater = LayoutInflater.from(fragment.getActivity());
		this.fragment = fragment;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Kept so checkbox clicks can reach the list's item-selected listener. That listener must
        // implement OnMessageSelectedListener for the cast in the click handler.
        this.listView = (ListView)parent;
		View view = inflater.inflate(R.layout.message_row, parent, false);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView messageSender = view.findViewById(R.id.messageSender);
		messageSender.setText(cursor.getString(cursor.getColumnIndex("sender_short_name")));
		TextView messageSubject = view.findViewById(R.id.messageSubject);
		messageSubject.setText(cursor.getString(cursor.getColumnIndex("subject")));

		// za vizualni indikator da l je poruka pročitana/nepročitana
		String state = cursor.getString(cursor.getColumnIndex("state"));
		// State "N" renders sender and subject bold. Any other state resets to normal so a reused
		// row does not stay bold.
		if (state.equals("N")) {
			messageSender.setTypeface(null, Typeface.BOLD);
			messageSubject.setTypeface(null, Typeface.BOLD);
        } else {
			messageSender.setTypeface(null, Typeface.NORMAL);
			messageSubject.setTypeface(null, Typeface.NORMAL);
		}

		// send_timestamp is read as epoch milliseconds and shown as day-month-year only, in the
		// device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
		Date date = new Date(cursor.getLong(cursor.getColumnIndex("send_timestamp")));
        TextView messageTime = view.findViewById(R.id.messageTime);
		String sendDate =  sdf.format(date);
		messageTime.setText(sendDate);

		int attachmentFlag = cursor.getInt(cursor.getColumnIndex("attachement_flag"));
		// INVISIBLE keeps the attachment icon's space, so columns stay aligned across rows.
		if (attachmentFlag == 0){
			view.findViewById(R.id.messageAttachment).setVisibility(View.INVISIBLE);
		} else {
			view.findViewById(R.id.messageAttachment).setVisibility(View.VISIBLE);
		}

        // The highlighted column doubles as the star rating. Any value above 0 is passed on as
        // highlighted when the message is selected.
        int rating = cursor.getInt(cursor.getColumnIndex("highlighted"));
        RatingBar ratingBar = view.findViewById(R.id.message_highlighted_indicator);
        ratingBar.setRating(rating);

        final String uuid = cursor.getString(cursor.getColumnIndex("message_uuid"));

        final CheckBox messageCheckBox = view.findViewById(R.id.messageCheckBox);
        // Membership is tested with an instance built from the uuid alone.
        if (fragment.getSelectedMessages().contains(new SelectedMessage(uuid))) {
            messageCheckBox.setChecked(true);
        } else {
            messageCheckBox.setChecked(false);
        }
        final String status = cursor.getString(cursor.getColumnIndex("status"));
        final int mapId = cursor.getInt(cursor.getColumnIndex("map_id"));
        final String securityLevel = cursor.getString(cursor.getColumnIndex("security_level"));

        // The listener uses only values copied out of this row at bind time, because the cursor
        // has moved on by the time it is clicked.
        messageCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectedMessage message = new SelectedMessage(uuid, status, state, (rating > 0), mapId, securityLevel);
                ((OnMessageSelectedListener) listView.getOnItemSelectedListener()).onItemChecked(message, ((CheckBox) v).isChecked(), view);
            }
        }
        );

	}

	/**
	 * Restarts the fragment's loader whenever the content changes.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		fragment.getLoaderManager().restartLoader(fragment.getLoaderId(), null, fragment);
	}

	/**
	 * Replaces the fragment used for selection lookups and loader restarts.
	 */
	public void setFragment(MessageListFragment messageListFragment) {
	    this.fragment = messageListFragment;
	}
}
