package com.android.emu.coreservice;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows one overlay notice at a time, plus toasts. All view work is posted to the main looper
 * because timers and callers run on other threads.
 */
public final class CoreServiceUI  {
    
    View mNoticeView;
    long mNoticeEndTime = 0L;
    Timer mNoticeTimer = new Timer();
    Handler mMainHandler = new Handler(Looper.getMainLooper());
    Context mContext;
    
    private HostService mHost = null;
    private String mText;
    private boolean mDntRepeat = false;
    private boolean mNoticeClosed = false;
 
    CoreServiceUI(Context context, HostService host) {
        this.mContext = context;
        this.mHost = host;
    }
    
    private void createNoticeView(final CharSequence text, final View.OnClickListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // While a notice view exists, a new notice is not shown and its text is dropped.
                if(mNoticeView == null) {
                    final View snackbar = View.inflate(mContext, R.layout.snackbar, null);
                    final TextView textView = snackbar.findViewById(R.id.text);
                    final ImageView closeView = snackbar.findViewById(R.id.close);
                    final CheckBox checkBox = snackbar.findViewById(R.id.hide);
                    textView.setText(text);
                    textView.setOnClickListener(listener);
                    closeView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            snackbar.setVisibility(View.INVISIBLE);
                            // Marks the close as reported so removeNoticeView does not report it a
                            // second time.
                            mNoticeClosed = true;
                            mHost.onTextNoticeClose(mText, mDntRepeat);
                        }
                    });
                    checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            mDntRepeat = isChecked;
                        }
                    });
                    mNoticeView = snackbar;
                    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                    LayoutParams params = new LayoutParams();
                    params.type = LayoutParams.TYPE_SYSTEM_ERROR;
                    params.windowAnimations = android.R.style.Animation_Toast;
                    params.format = PixelFormat.RGBA_8888;
                    // Not focusable, so key input stays with the app below. Not touch-modal, so
                    // touches outside the notice reach other windows.
                    params.flags = LayoutParams.FLAG_NOT_FOCUSABLE
                                 | LayoutParams.FLAG_NOT_TOUCH_MODAL
                                 | LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                    params.gravity = Gravity.TOP | Gravity.LEFT;
                    params.x = 0;
                    params.y = 0;
                    params.width = LayoutParams.MATCH_PARENT;
                    params.height = LayoutParams.WRAP_CONTENT;
                    wm.addView(mNoticeView, params);
                }
            }
        });
    }
    
    private void removeNoticeView() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mNoticeView != null) {
                    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                    wm.removeView(mNoticeView);
                    mNoticeView = null;
                    if (!mNoticeClosed) { // not yet reported by the close button
                        mHost.onTextNoticeClose(mText, mDntRepeat);
                    }
                    // Resets the state so the next notice starts clean.
                    mText = null;
                    mDntRepeat = false;
                    mNoticeClosed = false;
                }
            }
        });
    }
    
    void showTextNotice(final String text,final long duration, final Runnable clickListener) {
        final long now = new Date().getTime();
        // Notices queue back to back, with a 1000 ms gap after each. Example: at now=0 a 3000 ms
        // notice shows 0–3000 and sets the end time to 4000. A 2000 ms notice requested at 500
        // then shows 4000–6000.
        final long startTime = mNoticeEndTime < now ? now : mNoticeEndTime;
        final long endTime = startTime + duration;
        mNoticeEndTime = endTime + 1000;
        
        // Timer tasks run on the timer thread, so view changes are forwarded to the main handler.
        mNoticeTimer.schedule(new TimerTask() {
            public void run() {
                // Keeps the text of a notice not yet closed. It is set only after the previous one
                // was cleared.
                if (mText == null) {
                    mText = text;
                }
                createNoticeView(Html.fromHtml(text), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.run();
                        }
                    }
                });
            }
        }, new Date(startTime));
        
        mNoticeTimer.schedule(new TimerTask() {
            public void run() {
                removeNoticeView();
            }
        }, new Date(endTime));
        
    }
    
    void showTextToast(final int gravity,final int x,final int y,final String text, final int duration) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Spanned s = Html.fromHtml(text);
                Toast toast = Toast.makeText(mContext, s, duration);
                toast.getView().setBackground(mContext.getDrawable(R.drawable.toast_frame));
                TextView tv = toast.getView().findViewById(android.R.id.message);
                float dpi = mContext.getResources().getDisplayMetrics().scaledDensity;
                // 14.666667 is scaled to pixels. Example: scaledDensity 1.5 gives 22 px.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.666667F * dpi);
                toast.setGravity(gravity, x, y);
                toast.show();
            }
        });
    }

}
