/*
 * Builds a floating menu as an in-app overlay window, added through WindowManager at the top left
 * during construction. Its small button can be dragged and snaps back to the left edge when
 * released. Tapping the button expands a menu whose buttons open URLs from SDKConfig or start a
 * support activity. The window starts hidden, callers toggle or detach it with show(), hidden()
 * and remove(), and show() and hidden() apply their changes 300 ms after the call.
 */
package com.draviza.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draviza.sdk.bbg.R;
import com.draviza.sdk.model.SDKConfig;

public class FloatWindow extends RelativeLayout {
    private final String TAG = FloatWindow.class.getSimpleName();
    private ImageView mFloatButton;
    private ImageView mBigFloatBtn;
    private Context mContext;
    private RelativeLayout menuLayout;
    private View cancelBtn,customeServiceBtn,fansBtn,bhBtn,gameManualBtn;
    private View view;
    private SDKConfig sdkConfig;
    WindowManager windowManager;

    public FloatWindow(Context context, SDKConfig sdkConfig) {
        this(context, null, sdkConfig);
    }

    public FloatWindow(final Context context, AttributeSet attrs, final SDKConfig sdkConfig) {
        super(context, attrs);
        mContext = context;
        this.sdkConfig = sdkConfig;
        // With no config the constructor stops here, before inflating anything or adding to the
        // window manager.
        if (sdkConfig == null) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         // With attachToRoot true, inflate returns this root, so view is this FloatWindow and the
         // drag updates move the same view that was added.
         view = inflater.inflate(R.layout.bbg_float_window, this, true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        menuLayout = view.findViewById(R.id.bbg_sdk_menu_layout);
        mFloatButton = view.findViewById(R.id.float_button);
        mBigFloatBtn = view.findViewById(R.id.big_float_button);
        cancelBtn = view.findViewById(R.id.cancel_button);
        customeServiceBtn = view.findViewById(R.id.custome_service_btn);
        fansBtn = view.findViewById(R.id.fb_fans_btn);
        bhBtn =  view.findViewById(R.id.bh_url_btn);
        gameManualBtn = view.findViewById(R.id.game_strategy_btn);

        // mContext is cast to Activity when the support screen opens, so an Activity is expected
        // as the context.
        windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        final WindowManager.LayoutParams windowLayoutParam = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,                // 宽度自适应
                WindowManager.LayoutParams.WRAP_CONTENT,                // 高度自适应
                WindowManager.LayoutParams.TYPE_APPLICATION,           // 设置类型，应用内窗口
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,         // 不能抢占焦点
                PixelFormat.TRANSLUCENT);     // 设置透明背景
        windowLayoutParam.gravity = Gravity.TOP | Gravity.LEFT;  // 调整悬浮显示的起始位置为屏幕左边
        windowLayoutParam.x = 0;                       // 起始的 x 坐标
        windowLayoutParam.y = 150;                       // 起始的 y 坐标
        // Added visible, but hidden() at the end of the constructor hides it 300 ms later.
        windowManager.addView(this, windowLayoutParam);  // 动态添加该 View
        // 这段代码实现拖拽 onTouch 方法是重点
        mFloatButton.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    // Only the gesture start is recorded; each move computes the position from it
                    // instead of accumulating.
                    case MotionEvent.ACTION_DOWN:   // 按下时记录起始位置
                        initialX = windowLayoutParam.x;
                        initialY = windowLayoutParam.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:   // 手指拖拽的过程中更新 View 的位置
                        if (Math.abs(lastTouchX - event.getRawX()) > 0 && Math.abs(lastTouchY - event.getRawY()) > 0) {
                            moving = true;
                        } else {
                            moving = false;
                        }
                        // Example: with the window at (0, 150), a press at raw (40, 200) and a
                        // move to (100, 260) give x 60 and y 210.
                        windowLayoutParam.x = initialX + (int) (event.getRawX() - initialTouchX);
                        windowLayoutParam.y = initialY + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(FloatWindow.this.view, windowLayoutParam);
                        lastTouchX = event.getRawX();
                        lastTouchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP: // 抬起时将悬浮窗贴回屏幕左边
                        // Every release snaps x to 0. If the window was dragged right, true
                        // consumes the release so the menu does not open; otherwise false lets the
                        // view turn the tap into a click.
                        if (windowLayoutParam.x > 0) {
                            windowLayoutParam.x = 0;
                            windowManager.updateViewLayout(FloatWindow.this.view, windowLayoutParam);
                            moving = false;
                            return true;
                        }

                        windowLayoutParam.x = 0;
                        windowManager.updateViewLayout(FloatWindow.this.view, windowLayoutParam);
                        break;
                }
                // Down and move are left to the view's own touch handling, which lets a tap reach
                // the click listener.
                return false;
            }
        });

        mBigFloatBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The menu replaces the small button and shows the big button, which collapses the menu
        // again.
        mFloatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                 mFloatButton.setVisibility(View.GONE);
                 menuLayout.setVisibility(View.VISIBLE);
                mBigFloatBtn.setVisibility(View.VISIBLE);
            }
        });

        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(View.GONE);
                mFloatButton.setVisibility(View.VISIBLE);
            }
        });
        fansBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openFacebook();
            }
        });
        bhBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openBh();
            }
        });

        customeServiceBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(View.GONE);
                mFloatButton.setVisibility(View.GONE);
                mBigFloatBtn.setVisibility(View.GONE);
                // Everything is hidden first. The support screen opens 300 ms later with the
                // host's requested orientation.
                setVisibility(View.GONE);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The activity is named by a string and resolved only when started.
                        Intent intent = new Intent()
                                .setClassName(context, "com.draviza.sdk.faq.FaqActivity")
                                .putExtra("orientation", ((Activity) mContext).getRequestedOrientation());
                        context.startActivity(intent);
                    }
                }, 300);
            }
        });

        gameManualBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openGameManual();
            }
        });

        // The window is hidden 300 ms after construction, so callers must call show() to display
        // it.
        hidden();
    }


    /**
     * Opens the configured URL in any app that handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException when none does.
     */
    private void openGameManual(){
        Uri uri = Uri.parse(sdkConfig.getGameManualUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        mContext.startActivity(intent);
    }

    /**
     * Drag state shared between the events of one gesture; the lastTouch values compare
     * consecutive move positions.
     */
    private float lastTouchX = 0, lastTouchY = 0;  // 最后位置
    private float initialTouchX, initialTouchY;  // 触摸开始位置
    private int initialX, initialY;   // 初始的 x 坐标和 y 坐标
    private boolean moving = false;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }


    public void remove() {
        // Detaches from the window manager at once rather than on a later layout pass.
        windowManager.removeViewImmediate(this);
    }


    /**
     * Collapses everything and hides the root after 300 ms. Because show() also posts with 300 ms,
     * calls to the two apply in the order they were made.
     */
    public void hidden() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mBigFloatBtn.setVisibility(GONE);
                menuLayout.setVisibility(GONE);
                mFloatButton.setVisibility(GONE);
                setVisibility(GONE);
            }
        }, 300);
    }

    protected void openFacebook(){
        Uri uri;
        try {
            // getApplicationInfo throws NameNotFoundException when the package is not installed,
            // and the catch below takes the web URL.
            ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            // Uses the app URL when that package is installed and enabled, and the web URL
            // otherwise.
            if (applicationInfo.enabled) {
                uri = Uri.parse(sdkConfig.getFbAppFansUrl());
            }else {
                uri = Uri.parse(sdkConfig.getFbWebFansUrl());
            }
        } catch (PackageManager.NameNotFoundException e) {
            uri = Uri.parse(sdkConfig.getFbWebFansUrl());
        }

        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        mContext.startActivity(intent);
    }

    private void openBh(){
        Uri uri = Uri.parse(sdkConfig.getBhmtUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        mContext.startActivity(intent);
    }

    /**
     * Collapses the menu back to the small button, leaving the big button's visibility unchanged.
     */
    private void dismiss(){
        menuLayout.setVisibility(View.GONE);
        mFloatButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the root and the small button with the menu collapsed; the big button is not changed.
     */
    public void show(){
        postDelayed(new Runnable() {
            @Override
            public void run() {
               menuLayout.setVisibility(View.GONE);
               setVisibility(View.VISIBLE);
               mFloatButton.setVisibility(View.VISIBLE);
            }
        }, 300);
    }
}
