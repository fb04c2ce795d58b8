/*
 * Exercises the targeting rules through the public API of TargetManager and AlienTarget: which
 * target gets focus for a heading and cone width, how stalking and idle targets move on update,
 * and how angles wrap into 0..360 and -180..180.
 */
package com.pribezo.motiontracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class TargetRulesTest {

    @Test
    public void focusTakesTheConeFirstThenTheNearest() {
        TargetManager manager = new TargetManager();
        manager.setExternalTargets(Arrays.asList(
                new AlienTarget(1, 100f, 1.5f, 0f, false),  // nearest, outside the cone
                new AlienTarget(2, 5f, 25f, 0f, false),     // most centred
                new AlienTarget(3, 12f, 10f, 0f, false),    // within 10 degrees of it and nearer
                new AlienTarget(4, 30f, 2f, 0f, false)));   // nearer still, but 18 degrees further off
        // With heading 0, target 3 at 12 degrees wins over the more centred target 2 at 5 degrees.
        TargetManager.TargetFocusInfo focus = manager.getFocusInfo(0f, 48f);
        assertEquals(3, focus.target.getId());
        assertEquals(12f, focus.angleDiff, 0.001f);
        assertTrue(focus.isInCone);

        // At heading 180 no target is in the cone, but a focus is still returned: the nearest,
        // target 1, 80 degrees off, with isInCone false.
        focus = manager.getFocusInfo(180f, 48f);
        assertEquals(1, focus.target.getId());
        assertEquals(80f, focus.angleDiff, 0.001f);
        assertFalse(focus.isInCone);

        // Across north: target 3 at 12 degrees is 22 off a heading of 350.
        assertEquals(22f, manager.getFocusInfo(350f, 48f).angleDiff, 0.001f);

        // A null list leaves nothing to focus on, so the result is null rather than an empty
        // focus.
        manager.setExternalTargets(null);
        assertNull(manager.getFocusInfo(0f, 48f));
    }

    @Test
    public void stalkerStopsAtItsFloorAndAnIdleTargetStays() {
        AlienTarget stalker = new AlienTarget(1, 10f, 2f, 1f, true);
        // Distance 2 closes to 1.8, and a second update leaves it there, so 1.8 is a floor.
        stalker.update(0.5f);
        assertEquals(1.8f, stalker.getDistance(), 0f);
        stalker.update(0.5f);
        assertEquals(1.8f, stalker.getDistance(), 0f);

        AlienTarget idle = new AlienTarget(2, 10f, 1f, 1f, false);
        // Constructed at distance 1, the target reports 1.5.
        assertEquals(1.5f, idle.getDistance(), 0f);
        idle.update(1f);
        assertEquals(1.5f, idle.getDistance(), 0f);
        assertEquals(10f, idle.getBearingDeg(), 0f);
    }

    @Test
    public void anglesAreNormalised() {
        assertEquals(330f, new AlienTarget(1, -30f, 5f, 0f, false).getBearingDeg(), 0f);
        assertEquals(0f, AlienTarget.normalizeDegrees(720f), 0f);
        assertEquals(-10f, TargetManager.normalizeAngle180(350f), 0f);
        assertEquals(10f, TargetManager.normalizeAngle180(-350f), 0f);
        // Exactly 180 off comes back as positive 180, not -180.
        assertEquals(180f, TargetManager.normalizeAngle180(540f), 0f);
    }
}
