/*
 * Three connection phases that the MQTT listeners post and observers read.
 */
package app.mqtt;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
