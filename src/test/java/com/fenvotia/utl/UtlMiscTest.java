/*
 * Unit tests of three UtlMisc text helpers: finding a CURP, taking a range of lines, and cleaning
 * card text, each turning null into an empty string.
 */
package com.fenvotia.utl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtlMiscTest {

    @Test
    public void getCurpFindsTheLastCurpInTheText() {
        assertEquals("PELJ850312HDFRPN17", UtlMisc.getCurp("NOMBRE\nPEREZ\nCURP PELJ850312HDFRPN17\nSECCION 1234"));
        assertEquals("GOMA900101MDFRRR05", UtlMisc.getCurp("PELJ850312HDFRPN17 GOMA900101MDFRRR05"));
        // the eleventh character is the sex, H or M
        assertEquals("", UtlMisc.getCurp("PELJ850312XDFRPN17"));
        assertEquals("", UtlMisc.getCurp(null));
    }

    @Test
    public void getInfoGivesTheLinesFromFirstToLast() {
        // Lines count from 1 and both bounds are inclusive, each line ending in a newline; a last
        // line past the text stops at its end, so 4 to 8 gives D.
        assertEquals("B\nC\n", UtlMisc.getInfo("A\nB\nC\nD", 2, 3));
        assertEquals("D\n", UtlMisc.getInfo("A\nB\nC\nD", 4, 8));
        assertEquals("", UtlMisc.getInfo("A\nB", 3, 3));
        assertEquals("", UtlMisc.getInfo(null, 1, 1));
    }

    @Test
    public void cleanTextContentKeepsCapitalsDigitsAndCutsAtTheCardTitle() {
        // Lines before the title and blank lines are dropped, and NOMBRE: Pérez becomes NOMBRE P
        // because lowercase letters, the colon and é go while the space stays.
        assertEquals("CREDENCIAL PARA VOTAR\nNOMBRE P\nPELJ850312HDFRPN17",
                UtlMisc.cleanTextContent("INSTITUTO NACIONAL\nCREDENCIAL PARA VOTAR\n\n  \nNOMBRE: Pérez\nPELJ850312HDFRPN17\n"));
        assertEquals("IDMEX123<<45\nPEREZ<LOPEZ", UtlMisc.cleanTextContent("x ruido\nIDMEX123<<45\nPEREZ<LOPEZ"));
        // CREDENCIAL counts only after IDMEX
        assertEquals("CREDENCIAL 2", UtlMisc.cleanTextContent("CREDENCIAL 1\nIDMEX9\nCREDENCIAL 2"));
        assertEquals("", UtlMisc.cleanTextContent(null));
    }
}
