/*
 * A single-line text field whose right compound drawable acts as a clear button. Text changes,
 * focus changes and setDeleteEnable all go through refreshDeleteBtn, which shows the icon only
 * when the button is enabled, the field is focused and it holds text. Releasing a touch over the
 * right padding while the icon is set empties the field, and the text watcher then hides the icon
 * again.
 */
package cn.selrilor.applib.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.widget.EditText;

import cn.selrilor.applib.utils.RP;

/**
 * 单行输入框，可带清除按钮（有焦点且有内容时显示在右侧）
 */
public class HucnEditText extends EditText {

	private boolean deleteEnable;

	public HucnEditText(Context context) {
		super(context);
		setSingleLine();
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				refreshDeleteBtn();
			}
		});
	}

	public void setMaxLength(int length) {
		// setFilters replaces the whole filter array, so any other filter set earlier is dropped
		// along with an older length limit.
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
	}

	public void setDeleteEnable(boolean enable) {
		deleteEnable = enable;
		refreshDeleteBtn();
	}

	public void hideDeleteBtn() {
		// Only the icon is cleared and deleteEnable is left as it is, so the next text or focus
		// change can show it again.
		setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}

	private void refreshDeleteBtn() {
		boolean show = deleteEnable && isFocused() && length() > 0;
		setCompoundDrawablesWithIntrinsicBounds(0, 0, show ? RP.drawable(getContext(), "hucn_delete") : 0, 0);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		refreshDeleteBtn();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Index 2 of the compound drawables is the right one; the whole right padding, which holds
		// the icon, counts as the button, and the release is consumed so the base EditText never
		// receives it.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getTotalPaddingRight()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}
}
