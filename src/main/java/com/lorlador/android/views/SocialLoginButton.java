/*
 * Lays out a horizontal, centered row with an icon image on the left and a bold white label on the
 * right, both built in code. The icon resource and label text come from the socialIcon and
 * socialName XML attributes. Both constructors parse the attributes before building the views,
 * because building reads the parsed fields.
 */
package com.lorlador.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlador.android.R;
import com.lorlador.android.utils.ImageUtil;

public class SocialLoginButton extends LinearLayout {
    @SuppressWarnings("unused")
    private final static String TAG = SocialLoginButton.class.getSimpleName();

    private String mSocialName;
    private int mSocialIcon;
    private TextView mName;
    private ImageView mIcon;

    public SocialLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttribute(context, attrs);
        populateView();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SocialLoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttribute(context, attrs);
        populateView();
    }

    private void parseAttribute(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.SocialLoginButton);
        int count = typedArray.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
            // Fields whose attribute is absent keep their default values.
            case R.styleable.SocialLoginButton_socialIcon:
                // The -1 default applies only when the attribute is present but cannot be resolved
                // to a resource id. An absent attribute leaves the field at 0.
                mSocialIcon = typedArray.getResourceId(attr, -1);
                break;
            case R.styleable.SocialLoginButton_socialName:
                // Left null when absent; TextView shows null text as empty.
                mSocialName = typedArray.getString(attr);
                break;
            }
        }
        typedArray.recycle();
    }

    private void populateView() {
        this.setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        mName = new TextView(this.getContext());
        mName.setId(123456789);
        mName.setText(mSocialName);
        // Dip units, unlike sp, do not follow the user's font-size setting, so the label stays at
        // 16 dp.
        mName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        mName.setTextColor(Color.WHITE);
        mName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        LayoutParams nameLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Puts a 5 dp gap between the icon and the label.
        nameLayoutParams.leftMargin = (int) ImageUtil.dipToPixel(getResources(), 5);

        mIcon = new ImageView(getContext());
        mIcon.setImageResource(mSocialIcon);
        LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Adding the icon first places it to the left of the label in the horizontal row.
        addView(mIcon, iconLayoutParams);
        addView(mName, nameLayoutParams);
    }
}
