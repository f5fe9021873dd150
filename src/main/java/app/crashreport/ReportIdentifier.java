/*
 * Exposes a session id string; implementations decide where it comes from.
 */
package app.crashreport;

public interface ReportIdentifier {
   String getSessionId();
}
