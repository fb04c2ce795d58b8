/*
 * Holds the alien targets the tracker shows; they are spawned locally around a heading or replaced
 * wholesale by a list supplied from outside. update() advances every target by the elapsed
 * wall-clock time while auto-stalking is on. getFocusInfo() works on a copied snapshot to pick the
 * target to highlight relative to the current heading. The shared list is synchronized, and every
 * pass over it or copy of it holds the list's lock.
 */
package com.pribezo.motiontracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TargetManager {
    /**
     * Single add/clear/size calls are atomic on their own, but iteration must lock on the list, as
     * update, setExternalTargets and getTargetsSnapshot do.
     */
    private final List<AlienTarget> targets = Collections.synchronizedList(new ArrayList<>());
    /**
     * Local ids start at 1 and are never reset, even by clearTargets; external targets keep
     * whatever ids they arrive with.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);
    private boolean autoStalking = true;
    /**
     * Baseline for the first update(), so the first delta measures from construction.
     */
    private long lastUpdateTime = System.currentTimeMillis();

    public TargetManager() {
        // Objetivo inicial
        spawnTarget(45f, 18f, 0.45f, true);
    }

    public void update() {
        long now = System.currentTimeMillis();
        float deltaTime = (now - lastUpdateTime) / 1000f; // segundos
        lastUpdateTime = now;

        // Limitar el deltaTime para evitar saltos grandes en caso de lag del hilo
        if (deltaTime > 0.2f) deltaTime = 0.2f;

        synchronized (targets) {
            for (AlienTarget target : targets) {
                // With auto-stalking off, elapsed time is still consumed above, so turning it back
                // on causes no jump.
                if (autoStalking) {
                    target.update(deltaTime);
                }
            }
        }
    }

    /**
     * Clear and add run under one lock, so a snapshot never sees a half-replaced list; null just
     * empties it.
     */
    public void setExternalTargets(List<AlienTarget> newTargets) {
        synchronized (targets) {
            targets.clear();
            if (newTargets != null) {
                targets.addAll(newTargets);
            }
        }
    }

    public AlienTarget spawnTarget(float bearingDeg, float distance, float speed, boolean isStalking) {
        AlienTarget target = new AlienTarget(
                nextId.getAndIncrement(),
                bearingDeg,
                distance,
                speed,
                isStalking
        );
        targets.add(target);
        return target;
    }

    public void spawnAhead(float currentHeading, float distance) {
        // Spawna un alien un poco desplazado del headings directamente al frente
        float randomOffset = (float) ((Math.random() - 0.5) * 10); // ±5 grados de dispersión
        float speed = 0.4f + (float) (Math.random() * 0.4); // 0.4 a 0.8 m/s
        spawnTarget(currentHeading + randomOffset, distance, speed, autoStalking);
    }

    /**
     * Replaces all targets; unlike the other three, the rear target gets no random spread.
     */
    public void spawnAmbush(float currentHeading) {
        clearTargets();
        // Spawnea Emboscada Táctica: 4 aliens desde determinados puntos
        // Front: 0
        spawnTarget(currentHeading + (float)((Math.random()-0.5)*15), 12.0f, 0.65f, autoStalking);
        // Left: -55
        spawnTarget(currentHeading - 55.0f + (float)((Math.random()-0.5)*10), 18.0f, 0.45f, autoStalking);
        // Right: +70
        spawnTarget(currentHeading + 70.0f + (float)((Math.random()-0.5)*10), 22.0f, 0.50f, autoStalking);
        // Back: 170
        spawnTarget(currentHeading + 170.0f, 25.0f, 0.35f, autoStalking);
    }

    public void spawnMassiveAttack(float currentHeading) {
        clearTargets();
        // 9 Aliens desde ángulos diferentes
        float[] angles = {-10f, 18f, -38f, 45f, -80f, 95f, -135f, 155f, 0f};
        // Parallel to angles, both nine long; each target also gets ±5° of bearing jitter and ±1.5
        // of distance jitter.
        float[] distances = {11f, 16f, 14f, 20f, 22f, 19f, 25f, 27f, 8.5f};
        for (int i = 0; i < angles.length; i++) {
            float g = currentHeading + angles[i] + (float)((Math.random() - 0.5) * 10);
            float d = distances[i] + (float)((Math.random() - 0.5) * 3.0f);
            float s = 0.65f + (float)(Math.random() * 0.55); // 0.65 a 1.20 m/s (más rápidos)
            spawnTarget(g, d, s, autoStalking);
        }
    }

    public void clearTargets() {
        targets.clear();
    }

    public List<AlienTarget> getTargetsSnapshot() {
        synchronized (targets) {
            return new ArrayList<>(targets);
        }
    }

    public int getTargetCount() {
        return targets.size();
    }

    public boolean isAutoStalking() {
        return autoStalking;
    }

    public void setAutoStalking(boolean autoStalking) {
        this.autoStalking = autoStalking;
    }

    public static class TargetFocusInfo {
        public final AlienTarget target;
        public final float angleDiff; // diferencia absoluta con el frente (0 a 180)
        public final float distance;
        public final boolean isInCone;

        public TargetFocusInfo(AlienTarget target, float angleDiff, float distance, boolean isInCone) {
            this.target = target;
            this.angleDiff = angleDiff;
            this.distance = distance;
            this.isInCone = isInCone;
        }
    }

    /**
     * Returns null when there are no targets; prefers a target inside the cone and otherwise falls
     * back to the nearest target anywhere, with isInCone false.
     */
    public TargetFocusInfo getFocusInfo(float currentHeading, float forwardFovHalfAngle) {
        List<AlienTarget> snapshot = getTargetsSnapshot();
        if (snapshot.isEmpty()) return null;

        AlienTarget closestInCone = null;
        // 999 is larger than any possible angle difference, which is at most 180.
        float minConeAngleDiff = 999f;
        float minConeDistance = 999f;

        AlienTarget closestOverall = null;
        float minOverallDistance = 999f;

        for (AlienTarget t : snapshot) {
            float angleDiff = Math.abs(normalizeAngle180(t.getBearingDeg() - currentHeading));
            
            // Registrar el global más cercano por si acaso
            if (t.getDistance() < minOverallDistance) {
                minOverallDistance = t.getDistance();
                closestOverall = t;
            }

            // A candidate wins if it is more centred, or within 10° of the current best and
            // closer. Example: best at 4° and 20 m, then one at 9° and 12 m replaces it, so the
            // result depends on list order.
            if (angleDiff <= forwardFovHalfAngle) {
                // Seleccionar el más centrado y luego el más cercano
                if (closestInCone == null || 
                    angleDiff < minConeAngleDiff || 
                    (Math.abs(angleDiff - minConeAngleDiff) < 10f && t.getDistance() < minConeDistance)) {
                    
                    minConeAngleDiff = angleDiff;
                    minConeDistance = t.getDistance();
                    closestInCone = t;
                }
            }
        }

        if (closestInCone != null) {
            return new TargetFocusInfo(closestInCone, Math.abs(normalizeAngle180(closestInCone.getBearingDeg() - currentHeading)), closestInCone.getDistance(), true);
        }

        float angleDiffOverall = Math.abs(normalizeAngle180(closestOverall.getBearingDeg() - currentHeading));
        return new TargetFocusInfo(closestOverall, angleDiffOverall, closestOverall.getDistance(), false);
    }

    /**
     * Java's % keeps the dividend's sign, so results fall in [-180, 180]: 350 becomes -10, -370
     * becomes -10, and 540 becomes 180.
     */
    public static float normalizeAngle180(float angle) {
        angle %= 360f;
        if (angle > 180f) angle -= 360f;
        if (angle < -180f) angle += 360f;
        return angle;
    }
}
