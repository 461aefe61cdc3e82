package app.bookmark;

/**
 * What EXGpsService is told to do, sent in the "SERVICE_STATE" extra.
 */
public enum ServiceState {
    Start, Pause, Stop
}
