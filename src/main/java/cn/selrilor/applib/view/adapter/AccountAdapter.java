/*
 * Backs the saved-account dropdown: each row shows a User's account and has a delete button. A
 * delete removes the user from the list and from UserInfoDatabase and refreshes the rows. If a
 * listener is set, it gets the removed item through clean, and hide once no users are left. The
 * list passed in is kept without a copy, so the caller's list shrinks as well.
 */
package cn.selrilor.applib.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.selrilor.applib.db.UserInfoDatabase;
import cn.selrilor.applib.model.User;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.view.DropView;

import java.util.List;

/**
 * 保存的帐号列表，每行可删除该帐号
 */
public class AccountAdapter extends BaseAdapter {

	private final Context context;
	private final List<User> list;
	private DropView.IClickListener listener;

	public AccountAdapter(Context context, List<User> list) {
		this.context = context;
		this.list = list;
	}

	public void setClickListener(DropView.IClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are plain positions, so they shift after every delete.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(RP.layout(context, "hucn_spinner_layout"), parent, false);
		// The user is captured again each time a row is bound, so a recycled row's button deletes
		// the account that row shows now.
		final User user = list.get(position);
		((TextView) view.findViewById(RP.id(context, "hucn_user_account_tv"))).setText(user.getAccount());
		view.findViewById(RP.id(context, "hucn_user_del")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				list.remove(user);
				new UserInfoDatabase(context).delete(user.getAccount());
				notifyDataSetChanged();
				if (listener != null) {
					listener.clean(user);
					if (list.isEmpty()) {
						listener.hide();
					}
				}
			}
		});
		return view;
	}
}
