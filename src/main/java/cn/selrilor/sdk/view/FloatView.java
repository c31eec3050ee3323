/*
 * Manages one draggable floating icon laid over other apps through the WindowManager, with a
 * five-button menu that opens beside it and a small edge tab that replaces it while idle.
 * menuState holds the mode: 0 means the icon shows with no menu, 1 and 2 mean the left or right
 * menu is attached, and -1 means the icon is hidden and the tab stands in for it. Touches, menu
 * clicks and timed messages drive the changes: startTimer keeps one scheduled task, which posts a
 * code to handler (0 resume, 1 first attach, 2 sleep, 3 close menu). createFloatView must run
 * before anything shows; it builds the views once, and removeView detaches them but keeps them for
 * the next createFloatView. Unread markers on the icon, menus and tab appear when the monitor's
 * connection listener fires and vanish when the message button is tapped.
 */
package cn.selrilor.sdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.biz.ser.HUCNMonitor;
import cn.selrilor.applib.utils.DateUtils;
import cn.selrilor.applib.utils.DisplayUtils;
import cn.selrilor.applib.utils.RP;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class FloatView implements View.OnClickListener{
    private static FloatView instance;
    private WindowManager windowManager;
    private WindowManager.LayoutParams iconParams, smallIconParams;
    private RelativeLayout iconLayout, smallIconLayout;
    private ImageView icon, smallIcon;
    private LinearLayout leftLayout,rightLayout;
    private float mTouchX;
    private float mTouchY;
    private byte menuState;
    /**
     * Half the screen width in pixels; an icon x below it counts as docked on the left.
     */
    private float centerX;
    /**
     * Used as the icon window's width and height and as the menus' height and horizontal offset.
     */
    private int iconHeight;
    private volatile Timer timer;
    /**
     * True from the first refresh until removeView; decides between addView and updateViewLayout.
     */
    private boolean viewAdded = false;
    private final int delayTime = 3000;
    private Context context;
    public interface IClickMenu{
        void go2Account();
        void go2Gift();
        void go2Service();
        void go2Message();
        void go2BBS();
    }
    /**
     * Must be set before any menu button is tapped, since onClick calls it without a null check.
     */
    private IClickMenu click;
    public void setClickListener(IClickMenu clickMenu){
        click = clickMenu;
    }

    /**
     * The first caller's context builds the tab views; every call replaces the stored context with
     * the application context, which all later inflation and resource lookups use.
     */
    public static FloatView getInstance(Context ctx){
        synchronized (FloatView.class) {
            if (instance == null)
                instance = new FloatView(ctx);
            instance.context = ctx.getApplicationContext();
            return instance;
        }
    }

    private FloatView(Context ctx) {
        initConnectionListener();
        smallIcon=new ImageView(ctx);
        smallIconLayout=new RelativeLayout(ctx);
        initSmallLayout(ctx);
        initSmallIconOnClickListener();
    }

    /**
     * Detaches whichever menu menuState marks as open, the tab if attached, and the icon, keeping
     * the view objects so createFloatView can attach them again.
     */
    public void removeView() {
        Log.d("HUCN", ">>>remove float menu view");
        if (viewAdded) {
            if (menuState == 1)
                windowManager.removeView(leftLayout);
            else if (menuState == 2)
                windowManager.removeView(rightLayout);

            if (smallIconLayout.getParent() != null)
                windowManager.removeView(smallIconLayout);
            windowManager.removeView(iconLayout);
            viewAdded = false;
        }
    }

    private void initSmallLayout(Context ctx){
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(DisplayUtils.dp2Px(10), DisplayUtils.dp2Px(10));
        ImageView flagView = new ImageView(ctx);
        // Id 1 is how hideFlagView and initFlagView find this marker with findViewById(1).
        flagView.setId(1);
        p.leftMargin = DisplayUtils.dp2Px(8);
        p.topMargin = DisplayUtils.dp2Px(6);
        flagView.setBackgroundResource(RP.drawable(ctx, "hucn_count_tip"));
        flagView.setVisibility(View.GONE);
        smallIconLayout.addView(smallIcon, params);
        smallIconLayout.addView(flagView, p);
    }

    private void initLayoutParams(){
        // TYPE_SYSTEM_ERROR puts these windows above other apps, FLAG_NOT_FOCUSABLE leaves key
        // input to the app below, and FLAG_WATCH_OUTSIDE_TOUCH sends ACTION_OUTSIDE to
        // TouchListener so a touch elsewhere closes the menu.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // 设置LayoutParams(全局变量）相关参数
        iconParams = new WindowManager.LayoutParams(
                iconHeight,
                iconHeight, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        iconParams.gravity = Gravity.LEFT | Gravity.TOP; // 调整悬浮窗显示的停靠位置为左侧置顶
        iconParams.x = 0;
        // For a 1920 px high screen where dp2Px(30) is 90, the icon starts at y 870.
        iconParams.y = context.getResources().getDisplayMetrics().heightPixels / 2 - DisplayUtils.dp2Px(30);
        // Only the tab's size and gravity are fixed here; sleep sets its x and its y follows the
        // icon.
        int smallIconWidth = DisplayUtils.dp2Px(25);
        int smallIconHeight = DisplayUtils.dp2Px(45);
        // 设置LayoutParams(全局变量）相关参数
        smallIconParams = new WindowManager.LayoutParams(smallIconWidth, smallIconHeight, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        smallIconParams.gravity = Gravity.LEFT | Gravity.TOP; // 调整悬浮窗显示的停靠位置为左侧置顶
    }

    private void initView(){
        iconHeight = (int) context.getResources().getDimension(RP.dimen(context, "hucn_float_view_size"));
        // Integer division happens first: a width of 1081 gives 540, so the right-edge snap lands
        // at 1080.
        centerX = context.getResources().getDisplayMetrics().widthPixels / 2;
        leftLayout = (LinearLayout) LayoutInflater.from(context).inflate(RP.layout(context, "hucn_float_left_view"), null);
        rightLayout = (LinearLayout) LayoutInflater.from(context).inflate(RP.layout(context, "hucn_float_right_view"), null);
        // Both menus send clicks to onClick, which matches buttons by number whatever the side.
        leftLayout.findViewById(RP.id(context, "hucn_left_menu_btn1")).setOnClickListener(this);
        leftLayout.findViewById(RP.id(context, "hucn_left_menu_btn2")).setOnClickListener(this);
        leftLayout.findViewById(RP.id(context, "hucn_left_menu_btn3")).setOnClickListener(this);
        leftLayout.findViewById(RP.id(context, "hucn_left_menu_btn4")).setOnClickListener(this);
        leftLayout.findViewById(RP.id(context, "hucn_left_menu_btn5")).setOnClickListener(this);
        rightLayout.findViewById(RP.id(context, "hucn_right_menu_btn1")).setOnClickListener(this);
        rightLayout.findViewById(RP.id(context, "hucn_right_menu_btn2")).setOnClickListener(this);
        rightLayout.findViewById(RP.id(context, "hucn_right_menu_btn3")).setOnClickListener(this);
        rightLayout.findViewById(RP.id(context, "hucn_right_menu_btn4")).setOnClickListener(this);
        rightLayout.findViewById(RP.id(context, "hucn_right_menu_btn5")).setOnClickListener(this);
        iconLayout = (RelativeLayout) LayoutInflater.from(context).inflate(RP.layout(context, "hucn_float_icon"), null);
        iconLayout.setOnTouchListener(new TouchListener());
        icon = (ImageView) iconLayout.findViewById(RP.id(context, "hucn_float_icon"));
    }

    /**
     * 隐藏菜单
     */
    private void hideMenu(){
        // Acts only while a menu is open; it schedules resume after delayTime, which schedules
        // sleep after another delayTime, so the icon turns into the tab about 6 s after the menu
        // closes.
        if(menuState>0){
            startTimer(0, delayTime);
            if (menuState == 1) {
                // The getParent check keeps removeView from being called on a menu that is not
                // attached.
                if (leftLayout.getParent() != null)
                    windowManager.removeView(leftLayout);
            } else if (menuState == 2) {
                if (rightLayout.getParent() != null)
                    windowManager.removeView(rightLayout);
            }
            menuState=0;
        }
    }
    /**
     * 展开菜单
     */
    private void showMenu(){
        // Runs only from menuState 0; stopping the timer keeps a pending sleep from hiding the
        // icon while the menu opens.
        if(menuState==0){
            stopTimer();
            // An icon in the left half gets the menu on its right, otherwise on its left.
            if (iconParams.x < centerX)
                addRightMenu();
            else
                addLeftMenu();
            chooseServiceBg();
            icon.setBackgroundResource(RP.drawable(context, "hucn_ican_click"));
            // Message 3 calls hideMenu, so an untouched menu closes after 5000 ms.
            startTimer(3, 5000);
        }
    }

    private void addRightMenu(){
        menuState = 2;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                iconHeight, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        //右菜单跟随窗口
        params.gravity = Gravity.LEFT | Gravity.TOP;
        // With LEFT gravity, an x of iconHeight puts the menu just right of an icon docked at x 0.
        params.x = iconHeight;
        params.y = iconParams.y;
        windowManager.addView(rightLayout, params);
    }

    private void addLeftMenu(){
        menuState = 1;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                iconHeight, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With RIGHT gravity x counts in from the right edge, so iconHeight leaves room for the
        // icon docked there.
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        params.x = iconHeight;
        params.y = iconParams.y;
        windowManager.addView(leftLayout, params);
    }

    private void resume(){
        // Skips only when asleep with no tab attached; otherwise it sets state 0, swaps the tab
        // for the icon with its default drawable and schedules sleep after delayTime.
        if (menuState != -1||smallIconLayout.getParent()!=null) {
            menuState=0;
            if (smallIconLayout.getParent() != null)
                windowManager.removeView(smallIconLayout);
            iconLayout.setVisibility(View.VISIBLE);
            icon.setBackgroundResource(RP.drawable(context, "hucn_ican_default"));
            startTimer(2, delayTime);
        }
    }
    /**
     * 创建浮动icon
     */
    public void createFloatView() {
        // With the config's hide flag set nothing is built or attached.
        if (HUCNDataCenter.getInstance().getConfig().isHideIcon()) return;
        Log.d("HUCN", ">>>create float menu view  " + viewAdded);
        if (!viewAdded) {
            // A null iconLayout marks the first call; later calls reuse the views and wake them
            // with resume.
            if (iconLayout == null) {
                // initView must run first, because it sets iconHeight and centerX, which
                // initLayoutParams reads.
                initView();
                initLayoutParams();
            } else {
                resume();
            }
            // Message 1 runs refresh(true) on the handler, which attaches the windows and
            // schedules sleep.
            handler.sendEmptyMessage(1);
        }
    }
    /**
     * 刷新滑动时显示的浮动图标
     */
    private void refreshView(float x, float y) {
        View rootView = iconLayout.getRootView();
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        int statusBarHeight = r.top;
        // Keeps the finger at the same spot inside the icon: raw (300, 800), touch offset (20, 30)
        // and a 60 px status bar give x 280 and y 710.
        iconParams.x = (int) (mTouchX - x);
        iconParams.y = (int) (mTouchY - statusBarHeight - y);// statusBarHeight是系统状态栏的高度
        refresh(false);
    }
    /**
     * 刷新浮动图标
     */
    private void refresh(boolean delay) {
        if (viewAdded) {
            windowManager.updateViewLayout(iconLayout, iconParams);
        } else {
            windowManager.addView(iconLayout, iconParams);
            // A GONE icon means sleep hid it, so the tab is attached as well, at the icon's y plus
            // dp2Px(10).
            if(iconLayout.getVisibility()==View.GONE){
                smallIconParams.y = iconParams.y + DisplayUtils.dp2Px(10);
                windowManager.addView(smallIconLayout, smallIconParams);
            }
            viewAdded = true;
        }
        // Only the first attach through message 1 passes true, so drags and snaps do not schedule
        // sleep.
        if(delay)
        startTimer(2, delayTime);
    }

    /**
     * Cancelling the old timer first means only the latest scheduled code fires; the task runs on
     * the Timer's thread and only posts the code to handler.
     */
    private void startTimer(final int what,int delay) {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(what);
            }
        };
        stopTimer();
        timer = new Timer();
        timer.schedule(timerTask, delay);
    }

    private void stopTimer(){
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
    }
    /**
     * 停止刷新,固定浮动图标的位置
     */
    private void stopRefresh(float x) {
        // Snaps to the nearer edge. centerX is half the screen width, so for 1080 px the icon goes to
        // 0 or 1080.
        if (x < centerX)
            iconParams.x = 0;
        else
            iconParams.x = (int) (centerX * 2);
        refresh(false);
        // The marker moves to the side given by the release point.
        refreshFlagView(x);
    }

    public boolean isAttach() {
        return viewAdded;
    }

    @Override
    public void onClick(View v) {
        // Buttons 1 to 5 trigger the same action on both menus: gift, account, service, message,
        // BBS.
        if (v.getId() == RP.id(context, "hucn_left_menu_btn1") || v.getId() == RP.id(context, "hucn_right_menu_btn1")) {
            click.go2Gift();
        } else if (v.getId() == RP.id(context, "hucn_left_menu_btn2") || v.getId() == RP.id(context, "hucn_right_menu_btn2")) {
            click.go2Account();
        } else if (v.getId() == RP.id(context, "hucn_left_menu_btn3") || v.getId() == RP.id(context, "hucn_right_menu_btn3")) {
            click.go2Service();
        } else if (v.getId() == RP.id(context, "hucn_left_menu_btn4") || v.getId() == RP.id(context, "hucn_right_menu_btn4")) {
            // Opening messages first clears every unread marker.
            hideFlagView();
            click.go2Message();
        } else if (v.getId() == RP.id(context, "hucn_left_menu_btn5") || v.getId() == RP.id(context, "hucn_right_menu_btn5")) {
            click.go2BBS();
        }
        // Any button tap closes the menu after its action.
        hideMenu();
    }

    @SuppressLint("ClickableViewAccessibility")
    private class TouchListener implements View.OnTouchListener {
        /**
         * mStartX and mStartY hold the raw press point for tap detection, x and y the finger's
         * offset inside the icon, and isShow whether this press closed a menu.
         */
        private float mStartX, mStartY;
        private float x, y;
        private boolean isShow = false;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // 获取相对屏幕的坐标，即以屏幕左上角为原点
            mTouchX = event.getRawX();
            mTouchY = event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mStartX = mTouchX;
                    mStartY = mTouchY;
                    // 获取相对View的坐标，即以此View左上角为原点
                    x = event.getX();
                    y = event.getY();
                    // A sleeping icon wakes first so the gesture works on a visible icon.
                    if (menuState == -1)
                        resume();
                    if(menuState!=0){
                        isShow=true;
                        // isShow stops the release of this same tap from opening the menu again.
                        hideMenu();
                    }else{
                        isShow=false;
                    }
                    // Cancels any pending sleep or resume, including the one hideMenu just
                    // scheduled, so nothing fires mid-gesture.
                    stopTimer();
                    break;
                case MotionEvent.ACTION_MOVE:
                    refreshView(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    // After release, resume fires after delayTime and sleep after another
                    // delayTime.
                    startTimer(0, delayTime);
                    stopRefresh(event.getRawX());
                    // Press at (100, 500) and release at (105, 507) moves 5 and 7 px, under 10, so
                    // it counts as a tap; a 12 px drift counts as a drag.
                    if (Math.abs(event.getRawX() - mStartX) < 10
                            && Math.abs(event.getRawY() - mStartY) < 10) {
                        if (menuState == 0&&!isShow) {
                            showMenu();
                        }
                    }
                    break;
                // Arrives because of FLAG_WATCH_OUTSIDE_TOUCH, when the user touches outside the
                // icon window.
                case MotionEvent.ACTION_OUTSIDE:
                    hideMenu();
                    break;
            }
            // Consuming every event keeps the MOVE and UP of the gesture coming to this listener.
            return true;
        }
    }
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                resume();
            }else if (msg.what == 1) {
                refresh(true);
            }else if (msg.what == 2) {
                sleep();
            }else if (msg.what == 3) {
                hideMenu();
            }

        }
    };

    /**
     * 隐藏浮动游戏图标
     */
    private void sleep() {
        // Skips while a menu is open or the icon already sleeps.
        if (menuState != 0)
            return;
        iconLayout.setVisibility(View.GONE);
        // The tab goes to the nearer edge with that side's drawable.
        if (iconParams.x < centerX) {
            smallIconParams.x = 0;
            smallIcon.setBackgroundResource(RP.drawable(context, "hucn_left_icon"));
        } else {
            smallIconParams.x = (int) (centerX * 2);
            smallIcon.setBackgroundResource(RP.drawable(context, "hucn_right_icon"));
        }
        // The tab is attached only when the icon windows are; otherwise refresh adds it at the
        // next attach.
        if (viewAdded) {
            smallIconParams.y = iconParams.y + DisplayUtils.dp2Px(10);
            windowManager.addView(smallIconLayout, smallIconParams);
        }
        // resume, a press on the icon or a click on the tab leave this state.
        menuState = -1;
    }

    public void hideFlagView() {
        // Null checks let this run before createFloatView has inflated the views.
        if(iconLayout!=null) {
            iconLayout.findViewById(RP.id(context, "hucn_float_left_flag_ic")).setVisibility(View.GONE);
            iconLayout.findViewById(RP.id(context, "hucn_float_right_flag_ic")).setVisibility(View.GONE);
        }
        if(leftLayout!=null)
        leftLayout.findViewById(RP.id(context, "hucn_left_menu_flag")).setVisibility(View.GONE);
        if(rightLayout!=null)
        rightLayout.findViewById(RP.id(context, "hucn_right_menu_flag")).setVisibility(View.GONE);
        if(smallIconLayout!=null)
            smallIconLayout.findViewById(1).setVisibility(View.GONE);
    }

    private void initFlagView(){
        // iconParams stays null until the first createFloatView, so a connection event before then
        // shows no markers.
        if (iconParams == null)
            return; //获取不到iconParams，不显示;
        // The icon marker goes on the side nearer its docked edge.
        if (iconParams.x < centerX)
            iconLayout.findViewById(RP.id(context, "hucn_float_left_flag_ic")).setVisibility(View.VISIBLE);
        else
            iconLayout.findViewById(RP.id(context, "hucn_float_right_flag_ic")).setVisibility(View.VISIBLE);
        leftLayout.findViewById(RP.id(context, "hucn_left_menu_flag")).setVisibility(View.VISIBLE);
        rightLayout.findViewById(RP.id(context, "hucn_right_menu_flag")).setVisibility(View.VISIBLE);
        smallIconLayout.findViewById(1).setVisibility(View.VISIBLE);
    }
    public void refreshFlagView(float x){
        // Only moves a marker already shown; hidden markers stay hidden.
        if(iconLayout.findViewById(RP.id(context, "hucn_float_left_flag_ic")).getVisibility()==View.VISIBLE||
                iconLayout.findViewById(RP.id(context, "hucn_float_right_flag_ic")).getVisibility()==View.VISIBLE) {
            if (x < centerX) {
                iconLayout.findViewById(RP.id(context, "hucn_float_left_flag_ic")).setVisibility(View.VISIBLE);
                iconLayout.findViewById(RP.id(context, "hucn_float_right_flag_ic")).setVisibility(View.GONE);
            } else {
                iconLayout.findViewById(RP.id(context, "hucn_float_left_flag_ic")).setVisibility(View.GONE);
                iconLayout.findViewById(RP.id(context, "hucn_float_right_flag_ic")).setVisibility(View.VISIBLE);
            }
        }
    }

    private void chooseServiceBg() {
        // The click drawable is the default; hucn_btn_service replaces it only inside the time
        // window below.
        int rid = RP.drawable(context, "hucn_service_click");
        TextView btnL = (TextView) leftLayout.findViewById(RP.id(context, "hucn_left_menu_btn3"));
        TextView btnR = (TextView) rightLayout.findViewById(RP.id(context, "hucn_right_menu_btn3"));
        int week = DateUtils.getWeekOfDate(new Date(System.currentTimeMillis()));
        // When getWeekOfDate returns 0 or 6 the upper bound passed to beforeTime is (18, 20),
        // otherwise (21, 20); the lower bound is (9, 40) in both cases.
        if (week == 0 || week == 6) {
            if (DateUtils.beforeTime(18, 20) && DateUtils.afterTime(9, 40))
                rid = RP.drawable(context, "hucn_btn_service");
        } else {
            if (DateUtils.beforeTime(21, 20) && DateUtils.afterTime(9, 40))
                rid = RP.drawable(context, "hucn_btn_service");
        }
        // The chosen drawable becomes the top compound drawable of the third button on both menus.
        btnL.setCompoundDrawablesWithIntrinsicBounds(0, rid, 0, 0);
        btnR.setCompoundDrawablesWithIntrinsicBounds(0, rid, 0, 0);
    }

    private void initConnectionListener() {
        // Registered under the key "float" from the constructor, so it lasts as long as the
        // singleton; the count argument is not used.
        HUCNMonitor.getInstance().addConnectedListener("float", new HUCNMonitor.IConnectListener() {
            @Override
            public void accept(int count) {
                initFlagView();
            }
        });
    }

    private void initSmallIconOnClickListener(){
        smallIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // menuState is reset first because showMenu acts only when menuState is 0.
                menuState = 0;
                // A non-null getLayoutParams serves as the sign that the tab is attached.
                if (smallIconLayout.getLayoutParams() != null)
                    windowManager.removeView(smallIconLayout);
                iconLayout.setVisibility(View.VISIBLE);
                showMenu();
            }
        });
    }
}
