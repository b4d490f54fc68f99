/*
 * A reusable row for one hardware test, made of a feature button, a result label and a background
 * that together show the test's state. Button clicks are forwarded to an OnTestClickListener along
 * with the row itself, so one listener can serve many rows and tell them apart. setState takes
 * both the colour and the label from the State enum. It also disables the button while a test is
 * running.
 */
package jaldeza.com.hisi600.test.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import jaldeza.com.hisi600.test.R;

public class TestItemView extends FrameLayout {
    public enum State {
        /**
         * Each state pairs a background colour with a label string, and setState applies both.
         */
        TESTED(R.color.transparent, R.string.tested), TESTEING(R.color.yellow, R.string.testing), BY(R.color.green, R.string.by), FAIL(R.color.red, R.string.fail);
        @ColorRes
        public final int colorResId;
        @StringRes
        public final int stateResId;

        State(@ColorRes int colorResId, @StringRes int stateResId) {
            this.colorResId = colorResId;
            this.stateResId = stateResId;
        }
    }

    private Context mContext;
    private static final String TAG = "TestItemView";
    @StringRes
    int buttonTextResId;
    private State state = State.TESTED;
    private View ll_item_root;
    private Button btn_feature;
    private TextView tv_test_result;
    private OnTestClickListener onTestClickListener;

    public TestItemView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public TestItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TestItemView, 0, 0);
        // Reads the first attribute of the TestItemView styleable; if that attribute is absent,
        // the button shows R.string.test.
        buttonTextResId = typedArray.getResourceId(0, R.string.test);
        typedArray.recycle();
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        // Inflating into this attaches the layout as the frame's child, so the lookups below
        // search that inflated tree.
        inflate(context, R.layout.test_item_view, this);
        ll_item_root = this.findViewById(R.id.ll_item_root);
        btn_feature = this.findViewById(R.id.btn_feature);
        tv_test_result = this.findViewById(R.id.tv_test_result);
        if (buttonTextResId != 0)
            btn_feature.setText(buttonTextResId);
        btn_feature.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onTestClickListener != null)
                    onTestClickListener.onClick(TestItemView.this);
            }
        });
    }

    public void setButtonText(@StringRes int resId) {
        if (btn_feature != null) btn_feature.setText(resId);
    }

    public void setButtonText(String textStr) {
        if (btn_feature != null) btn_feature.setText(textStr);
    }

    public void setResultText(String resultText) {
        if (tv_test_result != null) tv_test_result.setText(resultText);
    }

    public void setState(State state) {
        this.state = state;

        if (btn_feature != null)
            btn_feature.setEnabled(state != State.TESTEING);
        switch (state) {
            case BY:
            case FAIL:
            case TESTEING:
            case TESTED:
                // Example: FAIL gives a red background and the R.string.fail label.
                ll_item_root.setBackgroundColor(mContext.getResources().getColor(state.colorResId));
                tv_test_result.setText(state.stateResId);
                break;
            default:
                ll_item_root.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
                tv_test_result.setText(R.string.tested);
                break;
        }
    }

    public State getState() {
        return state;
    }

    public void setOnTestClickListener(OnTestClickListener onTestClickListener) {
        // Only one listener is held; a new call replaces the previous one, and null silences the
        // button.
        this.onTestClickListener = onTestClickListener;
    }

    public interface OnTestClickListener {
        void onClick(View itemView);
    }
}
