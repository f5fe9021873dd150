package app.monitor;

/**
 * One reading of the device state that the status screen waits for: armed, location assigned and
 * debug mode. A null field is not known yet.
 */
public class AuxiliarInfoSync {

    private final Boolean armed;
    private final Boolean assigned;
    private final Boolean debugMode;

    public AuxiliarInfoSync(Boolean armed, Boolean assigned, Boolean debugMode) {
        this.armed = armed;
        this.assigned = assigned;
        this.debugMode = debugMode;
    }

    public Boolean getArmed() {
        return armed;
    }

    public Boolean getAssigned() {
        return assigned;
    }

    public Boolean getDebugMode() {
        return debugMode;
    }
}
