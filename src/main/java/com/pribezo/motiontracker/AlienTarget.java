package com.pribezo.motiontracker;

/**
 * Representa una silueta alienígena detectada en el canal auditivo/radar virtual.
 * El ángulo (bearing) es estático relativo al mundo en el radar, pero puede moverse dinámicamente
 * con cierta aleatoriedad direccional para simular reptación o acecho biomecánico.
 */
public class AlienTarget {
    /**
     * Distances are in metres. The three floors differ: construction clamps to 1.5, the setter to
     * 1.0, and update() stops approaching at 1.8.
     */
    private final int id;
    private float bearingDeg;      // Ángulo objetivo en grados (0 a 360) respecto del Norte absoluto
    private float distance;        // Distancia en metros
    private float speed;           // Velocidad de aproximación en metros por segundo
    private boolean isStalking;    // Si está realizando acoso directo o merodeando
    private long lastSweepPass;    // Timestamp del último paso del haz de rotación por este objetivo

    // Propiedades para el comportamiento dinámico en tiempo real (acecho trabajoso)
    private float lateralJitter;   // Velocidad de deriva lateral de ángulo (grados por segundo)

    public AlienTarget(int id, float bearingDeg, float distance, float speed, boolean isStalking) {
        this.id = id;
        // The bearing is always stored in [0, 360), so the getters never return a negative or
        // wrapped angle.
        this.bearingDeg = normalizeDegrees(bearingDeg);
        this.distance = Math.max(1.5f, distance);
        this.speed = speed;
        this.isStalking = isStalking;
        // Math.random() is in [0, 1), so the drift is in [-0.2, 0.2) degrees per second and stays
        // fixed for the target's life.
        this.lateralJitter = (float) ((Math.random() - 0.5) * 0.4); // [-0.2, 0.2] grados/seg
        this.lastSweepPass = System.currentTimeMillis();
    }

    /**
     * Actualiza las coordenadas del alien simulando:
     * 1. Aproximación gradual hasta un mínimo de 1.8 metros.
     * 2. Deriva lateral realista (reptación errática), evitando caminos lineales planos.
     */
    public void update(float deltaSeconds) {
        // Non-stalking targets are frozen: update() changes neither their distance nor their
        // bearing.
        if (isStalking) {
            // Se acerca de forma amenazante si está a más de 1.8 metros
            if (distance > 1.8f) {
                // An overshoot is clamped. For example, at 2.0 m with speed 1 m/s and delta 0.5 s
                // the result is 1.5, which becomes 1.8. A target already at or below 1.8 m is left
                // where it is.
                distance -= speed * deltaSeconds;
                if (distance < 1.8f) {
                    distance = 1.8f;
                    // Garantiza persistencia del marcador amenazante al ser visible
                }
            }

            // Deriva lateral orgánica para forzar sensación de acecho real (stalking)
            bearingDeg += lateralJitter * deltaSeconds * 2.0f;
            bearingDeg = normalizeDegrees(bearingDeg);
        }
    }

    // Getters y Setters
    public int getId() { return id; }

    public float getBearingDeg() { return bearingDeg; }
    public void setBearingDeg(float bearingDeg) { this.bearingDeg = normalizeDegrees(bearingDeg); }

    public float getDistance() { return distance; }
    public void setDistance(float distance) { this.distance = Math.max(1.0f, distance); }

    public float getSpeed() { return speed; }

    public boolean isStalking() { return isStalking; }
    public void setStalking(boolean stalking) { isStalking = stalking; }

    public long getLastSweepPass() { return lastSweepPass; }
    public void setLastSweepPass(long lastSweepPass) { this.lastSweepPass = lastSweepPass; }

    /**
     * Normaliza ángulos cerrados en el dominio de grados [0, 360)
     */
    public static float normalizeDegrees(float deg) {
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30 and adding 360 gives 330.
        // An input of 720 gives 0.
        float res = deg % 360.0f;
        if (res < 0) {
            res += 360.0f;
        }
        return res;
    }
}
