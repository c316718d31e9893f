/*
 * Shows each KtvInfo's name in a recycled list row, keeping the inflated view's holder in the row
 * tag; unlike the clickable adapter, it attaches no listener or item tag.
 */
package com.calsavex.mystyle.ktvbox.widget.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsavex.mystyle.bean.KtvInfo;
import com.calsavex.mystyle.ktvbox.R;
import com.obtazo.library.abs.AbsAdapter;

public final class KtvListAdapter extends AbsAdapter<KtvInfo> {


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Viewholder viewholder;
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(),
					R.layout.search_list_item, null);
			viewholder = new Viewholder();
			viewholder.ktvName = (TextView) convertView
					.findViewById(R.id.tv_ktvName);
			// Keeping the holder on the row lets later calls skip findViewById.
			convertView.setTag(viewholder);
		} else {
			viewholder = (Viewholder) convertView.getTag();
		}

		KtvInfo ktvInfo = getItem(position);
		viewholder.ktvName.setText(ktvInfo.getName());
		return convertView;
	}

	private static class Viewholder {
		TextView ktvName;
	}

}
