/*
 * Exercises DbSaivi directly under Robolectric after a new process and a login as guardia1: adding
 * visitor records with their filled-in defaults, refusing duplicates, looking records up by date
 * or by INE number, and listing visitors and vehicles together with the newest first.
 */
package com.fenvotia.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvotia.TestSupport;
import com.fenvotia.db.beans.VstAuto00;
import com.fenvotia.db.beans.VstPro00;

import java.util.ArrayList;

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

    /**
     * A minimal visitor record; gafete and numIne may be null, as the lookup keys below use.
     */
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

        // The first record in a fresh database gets id 1, and addPost returns the stored record
        // with its defaults.
        assertEquals(Integer.valueOf(1), saved.getId());
        // The date is filled in as two digits of day, two of month, four of year and a time to the
        // second.
        assertTrue(saved.getFecha(), saved.getFecha().matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("En Sitio", saved.getStatus());
        assertEquals("3", saved.getSync());
        // Adding a record that is already stored returns null and leaves the count at 1.
        assertNull(db.addPost(saved));
        assertEquals(1, db.getAllPosts().size());
        // found by fecha and user, it comes back whole
        VstPro00 key = visitor(null, null);
        key.setFecha(saved.getFecha());
        assertEquals("1234", db.getPosts(key).getNumIne());
    }

    @Test
    public void getAllPostsAutosPutsTheNewestFirstAcrossVisitorsAndVehicles() {
        VstPro00 older = visitor("P1", "1");
        // Dates are written day first, so as plain strings 01-01-2026 sorts before 31-12-2025; the
        // expected order shows the listing compares real dates.
        older.setFecha("31-12-2025 23:00:00");
        db.addPost(older);
        VstPro00 newer = visitor("P2", "2");
        newer.setFecha("01-01-2026 07:00:00");
        db.addPost(newer);
        VstAuto00 auto = new VstAuto00();
        auto.setNumGafete("E5");
        // a vehicle is told apart from the visitors
        auto.setUser("guardia1");
        auto.setFecha("01-01-2026 07:00:00");
        db.addAuto(auto);

        ArrayList<VstPro00> all = db.getAllPostsAutos();

        assertEquals(3, all.size());
        assertEquals("E5", all.get(0).getGafete());
        // A vehicle row is returned as a VstPro00 whose idAuto is -1.
        assertEquals(-1, (int) all.get(0).getIdAuto());
        assertEquals("P2", all.get(1).getGafete());
        assertEquals("P1", all.get(2).getGafete());
    }

    @Test
    public void getPostsByIneGivesTheLastVisitOfTheNumber() {
        // With an empty table, or a key whose numIne is null, there is no match.
        assertNull(db.getPostsByIne(visitor("P0", null)));
        db.addPost(visitor("P1", "1234"));
        db.addPost(visitor("P2", "9999"));
        db.addPost(visitor("P3", "1234"));

        assertNull(db.getPostsByIne(visitor("P4", "5555")));
        // Two visits carry 1234, and the later one, P3, is returned; the key's empty gafete plays
        // no part.
        assertEquals("P3", db.getPostsByIne(visitor("", "1234")).getGafete());
    }
}
