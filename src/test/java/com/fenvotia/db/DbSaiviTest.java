package com.fenvotia.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvotia.TestSupport;
import com.fenvotia.db.beans.VstPro00;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbSaiviTest {

    private DbSaivi db;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.login("guardia1");
        db = DbSaivi.getInstance(RuntimeEnvironment.getApplication());
    }

    static VstPro00 visitor(String gafete, String numIne) {
        VstPro00 post = new VstPro00();
        post.setUser("guardia1");
        post.setGafete(gafete);
        post.setNumIne(numIne);
        return post;
    }

    @Test
    public void addPostFillsDefaultsAndRefusesAnExistingRecord() {
        VstPro00 saved = db.addPost(visitor("P1", "1234"));

        assertEquals(Integer.valueOf(1), saved.getId());
        assertTrue(saved.getFecha(), saved.getFecha().matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("En Sitio", saved.getStatus());
        assertEquals("3", saved.getSync());
        assertNull(db.addPost(saved));
        assertEquals(1, db.getAllPosts().size());
    }
}
