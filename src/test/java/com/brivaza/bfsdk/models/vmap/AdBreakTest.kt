/*
 * Parses small VMAP documents with XML.deserialize and VMAP.fromXML. It checks how the Roll
 * extension places a break, and that TrackingEvent equality is by value.
 */
package com.brivaza.bfsdk.models.vmap

import com.brivaza.bfsdk.adapters.XML
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A VMAP's ad breaks as the parser reads them, and the models' equality. */
@RunWith(RobolectricTestRunner::class)
class AdBreakTest {

    /**
     * Builds a VMAP with one AdBreak whose extension gives a Roll but no AdSource.
     */
    private fun vmap(roll: String) = VMAP.fromXML(XML.deserialize("<VMAP><AdBreak><Extensions>" +
        "<Extension type=\"VolarAdBreakExtension\"><Roll>$roll</Roll></Extension></Extensions></AdBreak></VMAP>"))

    @Test
    fun postRollIsNoMidRollAndABreakWithoutSourceHasNoVast() {
        assertNull(vmap("post-roll").nextMidroll)
        // single() throws unless exactly one pre-roll was read.
        assertNull(vmap("pre-roll").prerolls.single().vast)
    }

    @Test
    fun equalModelsCountOnceInASet() {
        // Two events built from the same arguments collapse into one, so equals and hashCode agree
        // on them.
        assertEquals(1, hashSetOf(TrackingEvent("start", null, "u"), TrackingEvent("start", null, "u")).size)
    }
}
