/*
 * Checks DynamicPreference storage under Robolectric's application context. A title the server
 * sets for a number overrides the shipped default, and clearing the titles brings that default
 * back. The web service version and the verified host names are kept, and the host names can be
 * deleted.
 */
package com.pelbefen.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelbefen.entity.Title;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DynamicPreferenceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void serverTitleWinsOverTheShippedDefault() {
        String shipped = DynamicPreference.getTitle(context, 105);
        assertFalse(shipped.isEmpty());

        // Titles set through ExpensesDynamicPreference are read back through DynamicPreference, so
        // both must use one store; passing null removes the override.
        ExpensesDynamicPreference.setTitles(context, Collections.singletonList(new Title("105", "Offline")));
        assertEquals("Offline", DynamicPreference.getTitle(context, 105));

        ExpensesDynamicPreference.setTitles(context, null);
        assertEquals(shipped, DynamicPreference.getTitle(context, 105));
    }

    @Test
    public void settingsAreKept() {
        DynamicPreference.setWebserviceVersion(context, 1);
        assertEquals(1, DynamicPreference.getWebserviceVersion(context));

        DynamicPreference.setVerifiedHostnames(context, "127.0.0.1");
        assertTrue(DynamicPreference.getVerifiedHostnames(context).contains("127.0.0.1"));
        DynamicPreference.deleteVerifiedHostnames(context);
        assertFalse(DynamicPreference.getVerifiedHostnames(context).contains("127.0.0.1"));

        // Numbers 105 and 17 must resolve to different titles, so a lookup does not fall back to
        // one shared default.
        assertNotEquals(DynamicPreference.getTitle(context, 105), DynamicPreference.getTitle(context, 17));
    }
}
