/*
 * A base adapter whose subclasses supply newView and bindView. getView creates a view only when no
 * recycled one is passed in, and binds on every call. Item ids are the positions, and items are
 * null.
 */
package yuku.afw.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class EasyAdapter extends BaseAdapter {
	public abstract View newView(int position, ViewGroup parent);

	public abstract void bindView(View view, int position, ViewGroup parent);

	@Override public Object getItem(int position) {
		return null;
	}

	@Override public long getItemId(int position) {
		return position;
	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		View res = convertView != null ? convertView : newView(position, parent);
		bindView(res, position, parent);
		return res;
	}
}
