/*
 * An arrow image that lists rows from a caller's adapter in a popup under an anchor view and
 * reports the chosen row. initData must run before any tap: until then popup is null and taps are
 * ignored. After that each tap either closes the list or sizes it to the anchor and drops it down.
 * Choosing a row closes the list, then hands its position and adapter item to the listener.
 */
package cn.selrilor.applib.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.selrilor.applib.utils.RP;

/**
 * 帐号下拉箭头：点击在 anchor 下方列出保存的帐号
 */
public class DropView extends ImageView {

	private PopupWindow popup;
	private View anchor;

	public DropView(Context context) {
		super(context);
		setImageResource(RP.drawable(context, "hucn_drop_down"));
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popup == null) {
					return;
				}
				if (popup.isShowing()) {
					dismiss();
				} else {
					// The list takes the anchor's width once the anchor has been laid out; a width
					// of zero, before layout, falls back to MATCH_PARENT.
					popup.setWidth(anchor.getWidth() > 0 ? anchor.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT);
					popup.showAsDropDown(anchor);
				}
			}
		});
	}

	public void initData(View anchor, final BaseAdapter adapter, final IClickListener listener) {
		this.anchor = anchor;
		ListView list = new ListView(getContext());
		list.setBackgroundColor(Color.WHITE);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				listener.click(position, adapter.getItem(position));
			}
		});
		// Any list left showing from an earlier initData is closed before popup is replaced,
		// otherwise that window would stay up with nothing left to close it.
		dismiss();
		popup = new PopupWindow(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setOutsideTouchable(true);
	}

	public void dismiss() {
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
	}

	public interface IClickListener {
		/** 选中 position 处的帐号 */
		void click(int position, Object item);

		/** 删除了一个帐号 */
		void clean(Object item);

		/** 帐号已全部删除 */
		void hide();
	}
}
