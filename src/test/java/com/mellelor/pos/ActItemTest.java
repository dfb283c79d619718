/*
 * Opens ActItem for a minimal item named Tea. Checks that the back button finishes the screen, and
 * that a recreated screen shows the item with a single content child.
 */
package com.mellelor.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import ClientModels.Item;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActItemTest {

    /**
     * Returns the controller rather than the activity, so a test can drive lifecycle steps such as
     * recreate.
     */
    private static ActivityController<ActItem> open() throws Exception {
        Intent intent = new Intent().putExtra("arg_object", Item.fromJson(new JSONObject("{name: 'Tea'}")))
                .putExtra("arg_is_modification_base", false);
        return Robolectric.buildActivity(ActItem.class, intent).setup();
    }

    @Test
    public void backButtonClosesTheScreen() throws Exception {
        ActItem screen = open().get();
        screen.findViewById(R.id.back_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void recreatedScreenShowsTheSameItemOnce() throws Exception {
        ActItem screen = open().recreate().get();
        assertEquals("Tea", ((TextView) screen.findViewById(R.id.item_name_label)).getText().toString());
        // One child under the content view means recreation did not add the item view a second
        // time.
        assertEquals(1, ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount());
    }
}
