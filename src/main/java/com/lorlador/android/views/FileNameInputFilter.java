package com.lorlador.android.views;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import com.lorlador.android.R;
import com.lorlador.android.utils.LogUtil;

/**
 * Input name filter to check folder names and eliminate invalid input.
 */
public class FileNameInputFilter implements InputFilter {

    private static final String TAG = FileNameInputFilter.class.getSimpleName();

    /**
     * Characters that are refused anywhere in a name.
     */
    private static final char[] BLACK_LIST = {
        0x3C, 0x3E, 0x2F, 0x7C, 0x3A, 0x3F, 0x2A, 0x22, 0x27
    };

    private String errorMessage;

    private Context mContext;

    @SuppressWarnings("unused")
    private FileNameInputFilter() {
        errorMessage = null;
    }

    public FileNameInputFilter(final Context context) {
        this.mContext = context;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
            int dend) {
        LogUtil.d(TAG, "Source: " + source + "(" + start + "," + end + "), Dest: " + dest + "("
                + dstart + "," + dend + ")");

        // Returning null accepts the input as typed; returning "" drops the whole inserted text.
        CharSequence result = null;
        errorMessage = null;
        // do not allow user start the file name with '.', whether typed at the start or left
        // there by an edit at the start; the refused edit keeps the text it would replace
        String name = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                + dest.subSequence(dend, dest.length());
        if (dstart == 0 && name.startsWith(".")) {
            result = dest.subSequence(dstart, dend).toString();
            errorMessage = mContext.getString(R.string.folder_name_start_error);
        }
        // do not allow user enter illegal character
        for (int i = start; i < end; i++) {
            String src = String.valueOf(source.charAt(i));
            if (new String(BLACK_LIST).contains(src)) {
                result = "";
                errorMessage = mContext.getString(R.string.folder_name_invalid_character_error,
                        src);
                break;
            }
        }
        if (errorMessage != null) {
            Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
        }
        return result;
    }

}
