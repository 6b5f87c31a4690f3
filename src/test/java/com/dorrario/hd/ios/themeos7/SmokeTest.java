package com.dorrario.hd.ios.themeos7;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Robolectric.buildActivity(MainActivity.class).setup();
        RoboCursor c = new RoboCursor();
        c.setColumnNames(Arrays.asList(ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID));
        c.setResults(new Object[][]{{"Ann", "7"}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(c);
        Intent i = new Intent().putExtra("OutNumber", "5551234567").putExtra("NumberFormat", true);
        Robolectric.buildService(InService.class, i).create().startCommand(0, 1);
        Robolectric.buildService(OutService.class, i).create().startCommand(0, 1);
    }
}
