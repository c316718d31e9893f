/*
 * Shows each KtvInfo's name in a recycled list row, and tapping a name opens BindActivity with
 * that item. getView reuses rows through a holder kept in the row's tag. It also stores the
 * current item in the name view's tag so the single click handler can read it back.
 */
package com.calsavex.mystyle.ktvbox.widget.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsavex.mystyle.bean.KtvInfo;
import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.ktvbox.launcher.BindActivity;
import com.obtazo.library.abs.AbsAdapter;

public class KtvInfosAbsAdapter extends AbsAdapter<KtvInfo> implements
		View.OnClickListener {
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Viewholder viewholder;
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(),
					R.layout.search_list_item, null);
			viewholder = new Viewholder();
			viewholder.ktvName = (TextView) convertView
					.findViewById(R.id.tv_ktvName);
			convertView.setTag(viewholder);
			// One listener instance serves every row, so the handler can tell rows apart only by
			// the tapped view's tag.
			viewholder.ktvName.setOnClickListener(this);
		} else {
			viewholder = (Viewholder) convertView.getTag();
		}

		KtvInfo ktvInfo = getItem(position);
		viewholder.ktvName.setText(ktvInfo.getName());
		// This is set on every bind, not only on inflation, because a recycled row must carry the
		// item now at this position and not the one it showed before.
		viewholder.ktvName.setTag(ktvInfo);

		return convertView;
	}

	private static class Viewholder {
		TextView ktvName;
	}

	@Override
	public void onClick(View v) {

		KtvInfo ktvInfo = (KtvInfo) v.getTag();
		Intent intent = new Intent(v.getContext(), BindActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("ktvInfo", ktvInfo);
		intent.putExtras(mBundle);
		v.getContext().startActivity(intent);

	}

}
