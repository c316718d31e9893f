/*
 * Compares every int resource constant in the listed R classes with the resources of the loaded
 * app. It collects each mismatch and then fails once with the full list. A name the app defines
 * must resolve to its given id, and an id the app maps must carry the same name. styleable is
 * skipped because its fields are attribute indexes and arrays, not resource ids.
 */
package com.calsavex.mystyle.ktvbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Every resource of the compiled apk keeps the id the given R classes hold (res/values/public.xml). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {

    /**
     * Every class is checked against the app's one package name, so library resources are expected
     * under that package too.
     */
    private static final Class<?>[] GIVEN = {
            com.calsavex.mystyle.ktvbox.R.class, com.obtazo.library.R.class, com.fenteria.lyric.R.class,
            com.fenteria.lib.chat.android.R.class, com.calsavex.serialeffectlib.R.class,
            com.lorvalio.ysmplayer.R.class};

    @Test
    public void everyNameInTheApkHasTheGivenId() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        List<String> drift = new ArrayList<>();
        int found = 0;
        for (Class<?> r : GIVEN) {
            for (Class<?> type : r.getClasses()) {
                if (type.getSimpleName().equals("styleable")) continue;
                for (Field f : type.getFields()) {
                    // Only int fields are ids; int[] fields are passed over.
                    if (f.getType() != int.class) continue;
                    int given = f.getInt(null);
                    // getIdentifier returns 0 when the app has no resource of that name and type.
                    int id = res.getIdentifier(f.getName(), type.getSimpleName(), "com.calsavex.mystyle.ktvbox");
                    String atGiven = null;
                    try {
                        atGiven = res.getResourceEntryName(given);
                    } catch (Resources.NotFoundException absent) {
                        // a name the apk does not define: its id must stay free
                    }
                    // Resolved names are counted so that an unloaded resource table cannot pass
                    // just by showing no drift; more than 400 is taken as proof of loading.
                    if (id != 0) found++;
                    if ((id != 0 && id != given) || (atGiven != null && !atGiven.equals(f.getName()))) {
                        drift.add(r.getName() + "." + type.getSimpleName() + "." + f.getName() + " given 0x"
                                + Integer.toHexString(given) + " apk 0x" + Integer.toHexString(id) + " at given: " + atGiven);
                    }
                }
            }
        }
        assertEquals(drift.toString(), 0, drift.size());
        assertTrue("resources apk not loaded", found > 400);
    }
}
