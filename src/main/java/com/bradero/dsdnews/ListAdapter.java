/*
 * Binds each News item to a row inflated from the layout id given at construction and fills that
 * row's time and content text views. ArrayAdapter keeps the list, count and getItem lookup.
 */
package com.bradero.dsdnews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ListAdapter extends ArrayAdapter<News> {
	private int resourceId;

	public ListAdapter(Context context, int resource, List<News> objects) {
		super(context, resource, objects);
		resourceId = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		News news = getItem(position);
		// A recycled row is reused when the ListView passes one, and a row is inflated only when
		// convertView is null. attachToRoot false leaves adding the row to the ListView.
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
		((TextView) view.findViewById(R.id.time)).setText(news.getTime());
		((TextView) view.findViewById(R.id.content)).setText(news.getContent());
		return view;
	}
}
