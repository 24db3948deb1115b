/*
 * Builds a tips dialog from string resource ids, button listeners, a size mode and a
 * one-or-two-button switch, all collected by a Builder. Builder.create hands the builder itself to
 * the dialog, which reads its fields as it needs them: getContentView picks the layout, initView
 * looks up the views, initData fills in text and visibility, and initEvent wires the clicks.
 * initView must run before initData and initEvent, because both dereference the views it stores.
 * Back-press interception and a dismiss callback also come from the builder.
 */
package com.dc.angry.abstraction.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.dc.angry.abstraction.R;
import com.dc.angry.base.arch.action.Action0;

/**
 * 通用提示对话框
 */
public class TipsDialog extends DCBaseDialog {
    /**
     * Held by reference, not copied, so builder setters called after create() change what later
     * reads here see, such as initData or dismiss.
     */
    private final Builder mBuilder;

    private TextView mTitle;
    private TextView mContent;
    private TextView mLeftBtn;
    private TextView mRightBtn;
    private TextView mSingleBtn;

    private TipsDialog(Activity activity, Builder builder) {
        super(activity);
        mBuilder = builder;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The callback runs after the base dismissal, once for each dismiss() call, including
        // calls made from the button listeners.
        if (mBuilder.mOnDismissListener != null) {
            mBuilder.mOnDismissListener.call();
        }
    }

    @Override
    public int getContentView() {
        // 3: 小尺寸, 1: 大尺寸, 其他: 中尺寸
        if (mBuilder.mDialogModel == 3) {
            return R.layout.dc_dialog_common_small_tips;
        } else if (mBuilder.mDialogModel == 1) {
            return R.layout.dc_dialog_common_big_tips;
        } else {
            // The Builder default of 0, like any value other than 1 or 3, picks the mid-size
            // layout.
            return R.layout.dc_dialog_common_mid_tips;
        }
    }

    @Override
    public void initData() {
        // A resource id of 0 is the field default, so each > 0 check keeps the layout's own text
        // when the setter was never called.
        if (mBuilder.mTitleRes > 0) {
            mTitle.setText(mBuilder.mTitleRes);
        }

        if (mBuilder.mContentRes > 0) {
            mContent.setText(mBuilder.mContentRes);
        }

        // The single button's text is overwritten in the order positive, negative, single: with
        // positive and negative set but no single, it shows the negative text.
        if (mBuilder.mPositiveButtonRes > 0) {
            mRightBtn.setText(mBuilder.mPositiveButtonRes);
            mSingleBtn.setText(mBuilder.mPositiveButtonRes);
        }

        if (mBuilder.mNegativeButtonRes > 0) {
            mLeftBtn.setText(mBuilder.mNegativeButtonRes);
            mSingleBtn.setText(mBuilder.mNegativeButtonRes);
        }

        if (mBuilder.mSingleButtonRes > 0) {
            mSingleBtn.setText(mBuilder.mSingleButtonRes);
        }

        // In two-button mode both side buttons are shown even if their text or listener was never
        // set.
        if (mBuilder.mShowSingleButton) {
            mSingleBtn.setVisibility(View.VISIBLE);
            mLeftBtn.setVisibility(View.GONE);
            mRightBtn.setVisibility(View.GONE);
        } else {
            mSingleBtn.setVisibility(View.GONE);
            mLeftBtn.setVisibility(View.VISIBLE);
            mRightBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initEvent() {
        // The which codes are 1 for left, 2 for right and 3 for single. No handler dismisses the
        // dialog itself, so to close it a listener must call dismiss on the dialog it is passed.
        mLeftBtn.setOnClickListener(v -> {
            if (mBuilder.mLeftOnClickListener != null) {
                mBuilder.mLeftOnClickListener.onClick(TipsDialog.this, 1);
            }
        });

        mRightBtn.setOnClickListener(v -> {
            if (mBuilder.mRightOnClickListener != null) {
                mBuilder.mRightOnClickListener.onClick(TipsDialog.this, 2);
            }
        });

        mSingleBtn.setOnClickListener(v -> {
            if (mBuilder.mSingleOnClickListener != null) {
                mBuilder.mSingleOnClickListener.onClick(TipsDialog.this, 3);
            }
        });
    }

    @Override
    public void initView() {
        mTitle = findViewById(R.id.dc_dialog_common_tips_title);
        mContent = findViewById(R.id.dc_dialog_common_tips_content);
        // Lets long content scroll inside the TextView instead of being cut off.
        mContent.setMovementMethod(ScrollingMovementMethod.getInstance());

        mLeftBtn = findViewById(R.id.dc_dialog_common_tips_left);
        mRightBtn = findViewById(R.id.dc_dialog_common_tips_right);
        mSingleBtn = findViewById(R.id.dc_dialog_common_tips_single);
    }

    @Override
    public boolean interceptBackPressed() {
        return mBuilder.mInterceptBackPressed;
    }

    @Override
    public boolean getAdapterFullScreenStatus() {
        return false;
    }

    /**
     * 提示框创建器
     */
    public static class Builder {
        private final Activity mActivity;

        private boolean mInterceptBackPressed = true;

        @StringRes
        private int mContentRes;
        @StringRes
        private int mTitleRes;
        @StringRes
        private int mPositiveButtonRes;
        @StringRes
        private int mNegativeButtonRes;
        @StringRes
        private int mSingleButtonRes;

        private int mDialogModel;
        private boolean mShowSingleButton = false;

        private DialogInterface.OnClickListener mLeftOnClickListener;
        private DialogInterface.OnClickListener mRightOnClickListener;
        private DialogInterface.OnClickListener mSingleOnClickListener;
        private Action0 mOnDismissListener;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        /**
         * Each call makes a new dialog, and every dialog made shares this builder's current and
         * future settings.
         */
        public TipsDialog create() {
            return new TipsDialog(mActivity, this);
        }

        /**
         * 设置是否拦截返回键
         *
         * @param interceptBackPressed 是否拦截返回键
         */
        public Builder interceptBackPressed(boolean interceptBackPressed) {
            mInterceptBackPressed = interceptBackPressed;
            return this;
        }

        /**
         * 设置提示内容
         *
         * @param contentRes 提示内容的res id标识
         */
        @SuppressWarnings("unused")
        public Builder setContentRes(@StringRes int contentRes) {
            mContentRes = contentRes;
            return this;
        }

        /**
         * 设置弹窗尺寸模式
         *
         * @param dcDialogModel 弹窗尺寸模式(3: 小, 1: 大, 其他: 中)
         */
        @SuppressWarnings({"unused", "WeakerAccess"})
        public Builder setDialogModel(int dcDialogModel) {
            mDialogModel = dcDialogModel;
            return this;
        }

        /**
         * 设置弹窗消失监听器
         *
         * @param dismissListener 监听器
         */
        public Builder setDismissListener(Action0 dismissListener) {
            mOnDismissListener = dismissListener;
            return this;
        }

        /**
         * 设置取消按钮事件
         *
         * @param buttonRes     按钮文字的res id标识
         * @param clickListener 按钮点击事件的监听器
         */
        @SuppressWarnings("unused")
        public Builder setNegativeButton(@StringRes int buttonRes, DialogInterface.OnClickListener clickListener) {
            // Drives the left button, whose listener gets which = 1; its text also lands on the
            // single button unless a single text is set.
            mNegativeButtonRes = buttonRes;
            mLeftOnClickListener = clickListener;
            return this;
        }

        /**
         * 设置确定按钮事件
         *
         * @param buttonRes     按钮文字的res id标识
         * @param clickListener 按钮点击事件的监听器
         */
        @SuppressWarnings("unused")
        public Builder setPositiveButton(@StringRes int buttonRes, DialogInterface.OnClickListener clickListener) {
            // Drives the right button, whose listener gets which = 2; its text reaches the single
            // button only if no negative or single text is set.
            mPositiveButtonRes = buttonRes;
            mRightOnClickListener = clickListener;
            return this;
        }

        /**
         * 设置单个按钮事件
         *
         * @param buttonRes     按钮文字的res id标识
         * @param clickListener 按钮点击事件的监听器
         */
        @SuppressWarnings("unused")
        public Builder setSingleButton(@StringRes int buttonRes, DialogInterface.OnClickListener clickListener) {
            // Text set here wins on the single button; its listener gets which = 3.
            mSingleButtonRes = buttonRes;
            mSingleOnClickListener = clickListener;
            return this;
        }

        /**
         * 设置提示标题
         *
         * @param titleRes 提示标题的res id标识
         */
        @SuppressWarnings("unused")
        public Builder setTitleRes(@StringRes int titleRes) {
            mTitleRes = titleRes;
            return this;
        }

        /**
         * 设置是否显示单按钮(如果为false则显示双按钮)
         *
         * @param isShow 是否显示单按钮(如果为false则显示双按钮)
         */
        @SuppressWarnings("unused")
        public Builder showSingleButton(boolean isShow) {
            // Only chooses which buttons are visible; the text and listeners of the hidden buttons
            // stay as set.
            mShowSingleButton = isShow;
            return this;
        }
    }
}
