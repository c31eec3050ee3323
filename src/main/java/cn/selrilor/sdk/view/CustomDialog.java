/*
 * Wraps a Dialog around a view passed to either constructor and installs that view as its content
 * when the dialog is created; show logs a marker before displaying.
 */
package cn.selrilor.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import cn.selrilor.applib.utils.L;

public class CustomDialog extends Dialog {
    private View view;

	public CustomDialog(Context context,View mview) {
		super(context);
		init(context,mview);
	}

	public CustomDialog(Context context, int theme,View mview) {
		super(context, theme);
		init(context,mview);
	}
	private void init(Context context,View mview){
		view=mview;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null view skips setContentView, so the dialog gets no content from this class.
        if(view!=null)
        setContentView(view);
    }
	
	@Override
	public void show() {
		L.i(">>>>show");
		super.show();
	}

    @Override
    public void dismiss() {
        super.dismiss();
    }
	
}
