/*
 * Adapts a list of bookmarks to rows of a list view, each showing a label, an optional host line
 * and an icon that opens the bookmark activity. getView fills a recycled or newly inflated row
 * according to the bookmark type and stores a connection reference string in the tags of both the
 * row and the icon. The icon's click handler reads that tag back and passes it to the activity as
 * the "conRef" extra. addItems, replaceItems and remove(long) change the backing list through the
 * inherited add, clear and remove calls.
 */
package com.welnenia.freerdpcore.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnenia.freerdpcore.domain.BookmarkBase;
import com.welnenia.freerdpcore.domain.ConnectionReference;
import com.welnenia.freerdpcore.domain.ManualBookmark;
import com.welnenia.freerdpcore.domain.PlaceholderBookmark;
import com.welnenia.freerdpcore.presentation.BookmarkActivity;

import java.util.List;

import lanrira.android.R;

public class BookmarkArrayAdapter extends ArrayAdapter<BookmarkBase> {
	public BookmarkArrayAdapter(Context context, int textViewResourceId, List<BookmarkBase> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The list passes back an old row for reuse when it has one, so a new row is inflated only
		// when convertView is null, and it is not attached to parent.
		View curView = convertView;
		if (curView == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			curView = vi.inflate(R.layout.button_preference, null);
		}

		BookmarkBase bookmark = getItem(position);

		TextView label = (TextView) curView.findViewById(R.id.editTextUsername);
		TextView hostname = (TextView) curView.findViewById(R.id.editTextPassword);
		ImageView star_icon = (ImageView) curView.findViewById(R.id.editTextDomain);

		assert label != null;
		assert hostname != null;

		label.setText(bookmark.getLabel());

		String refStr = "";

		// Visibility is reset on every call because a recycled row may come from a placeholder,
		// which hides the icon.
		star_icon.setVisibility(View.VISIBLE);

		// bookmark types: 1 = manual, 2 = hostname, 3 = placeholder
		if (bookmark.getType() == BookmarkBase.TYPE_MANUAL) {
			hostname.setText(((ManualBookmark) bookmark.get()).getHostname());
			refStr = ConnectionReference.getManualBookmarkReference(bookmark.getId());

			star_icon.setImageResource(R.drawable.ico_connect);
		} else if (bookmark.getType() == BookmarkBase.TYPE_HOSTNAME) {
			hostname.setText(" ");
			refStr = ConnectionReference.getHostnameReference(bookmark.getLabel());

			star_icon.setImageResource(R.drawable.ic_lanrira);
		} else if (bookmark.getType() == BookmarkBase.TYPE_PLACEHOLDER) {
			hostname.setText(" ");
			refStr = ConnectionReference.getPlaceholderReference(((PlaceholderBookmark) bookmark.get()).getName());

			star_icon.setVisibility(View.GONE);
		} else {
			assert false;
		}

		// The handler reads the reference from the clicked view's tag at click time, so a recycled
		// icon opens the bookmark its row shows now, not the one it was first built for.
		star_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Bundle bundle;
				bundle = new Bundle();
				final String refStr = v.getTag().toString();
				bundle.putString("conRef", refStr);
				final Intent bookmarkIntent = new Intent(getContext(), BookmarkActivity.class);
				bookmarkIntent.putExtras(bundle);
				getContext().startActivity(bookmarkIntent);
			}
		});


		// Both tags are set after the type branch; a type matching none of the three cases leaves
		// refStr empty.
		curView.setTag(refStr);
		star_icon.setTag(refStr);
		return curView;
	}

	public void addItems(List<BookmarkBase> newItems) {
		for (BookmarkBase item : newItems)
			add(item);
	}

	public void replaceItems(List<BookmarkBase> newItems) {
		clear();
		addItems(newItems);
	}

	/**
	 * Removes only the first bookmark whose id matches and stops there, since removing shifts
	 * later positions; if no id matches, nothing changes.
	 */
	public void remove(long bookmarkId) {
		for (int i = 0; i < getCount(); i++) {
			BookmarkBase bm = getItem(i);
			if (bm.getId() == bookmarkId) {
				remove(bm);
				break;
			}
		}
	}
}
