/*
 * Calls FileNameInputFilter.filter directly, as if text were typed at the end of an existing
 * field, and checks what it returns. An empty result rejects the insertion and shows a toast
 * naming the reason, while null keeps the typed text as it is.
 */
package com.lorlador.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannableString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The rule of the create-folder dialog's name field: what a folder name cannot hold is refused as typed.
 */
@RunWith(RobolectricTestRunner.class)
public class FileNameInputFilterTest {

    private final FileNameInputFilter mFilter = new FileNameInputFilter(RuntimeEnvironment.getApplication());

    @Test
    public void refusesSeparatorsAndLeadingPeriodButKeepsOtherText() {
        assertEquals("", filter("/", "a"));
        assertEquals("A name cannot contain the character /", ShadowToast.getTextOfLatestToast());
        assertEquals("", filter("x:y", ""));
        assertEquals("", filter(".hidden", ""));
        assertEquals("A name cannot start with a period.", ShadowToast.getTextOfLatestToast());
        // A period is refused only at the very start of a name, so after "Notes" it passes.
        assertNull(filter(".v2", "Notes"));
        assertNull(filter("Q3 report", ""));
    }

    private CharSequence filter(String typed, String before) {
        // The destination start and end both sit at before.length(), so the typed text is an
        // insertion at the end that replaces nothing.
        return mFilter.filter(typed, 0, typed.length(), new SpannableString(before), before.length(),
                before.length());
    }
}
