/*
 * Shows each personalized map as one personalization_row, with the map's name in its text1 view.
 * The adapter keeps the same list it passes to ArrayAdapter, so changes the owner makes in place
 * show up after notifyDataSetChanged. getView inflates a new row on each call and does not reuse
 * convertView.
 */
package hr.obderia.u03.kp.personalization;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import hr.obderia.u03.kp.R;
import hr.obderia.u03.kp.model.PersonalizedMap;

import java.util.List;

/**
 * Adapter for list of personalized maps.
 * 
 */
public class PersonalizedMapArrayAdapter extends
		ArrayAdapter<PersonalizedMap> {

	private Context context;
	/**
	 * Same list instance as the one given to super, read directly by getView.
	 */
	private List<PersonalizedMap> mapList;

	public PersonalizedMapArrayAdapter(Context context,
			List<PersonalizedMap> mapList) {
		super(context, R.layout.personalization_row, mapList);

		this.context = context;
		this.mapList = mapList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The parent supplies layout parameters, while false leaves adding the row to the list
		// view.
		View rowView = inflater.inflate(R.layout.personalization_row, parent,
				false);

		TextView textView = rowView
				.findViewById(android.R.id.text1);
		textView.setText(mapList.get(position).getName());

		return rowView;
	}

}
