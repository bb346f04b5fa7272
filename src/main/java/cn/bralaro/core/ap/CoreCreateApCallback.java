/*
 * Receives createAp's outcomes; one attempt may deliver two events.
 */
package cn.bralaro.core.ap;

public interface CoreCreateApCallback {
    void callback(CreateApEvent event);
}
